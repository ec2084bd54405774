package com.lanveto.ai.pel.loader.model.annotation;

import com.lanveto.ai.pel.python.exception.PythonExtensionInvalidException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

/**
 * Base of the parameter annotations of an extension. An annotation is a JSON array whose first element is the
 * annotation's name, followed by its parameters, e.g. {@code ["SelectedColumnAnnotation", "input"]}.
 */
public abstract class ExpectedParameterAnnotation {

	private final JsonArray parameters;

	/**
	 * @param parameters the annotation array including its name at position 0
	 * @throws PythonExtensionInvalidException if the number of parameters does not match
	 */
	protected ExpectedParameterAnnotation(JsonArray parameters) throws PythonExtensionInvalidException {
		if (parameters == null || parameters.size() - 1 != getParameterCount()) {
			throw new PythonExtensionInvalidException(String.format("Annotation %s needs %d parameter(s)",
					parameters, getParameterCount()));
		}
		this.parameters = parameters;
	}

	/**
	 * @param index the index of the parameter, starting at 0 after the annotation name
	 * @return the parameter
	 */
	protected JsonElement getParameter(int index) {
		return parameters.get(index + 1);
	}

	/**
	 * @return the number of parameters this annotation takes
	 */
	protected abstract int getParameterCount();
}
