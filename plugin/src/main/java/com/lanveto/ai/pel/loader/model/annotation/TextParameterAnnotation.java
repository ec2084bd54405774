package com.lanveto.ai.pel.loader.model.annotation;

import com.lanveto.ai.pel.python.exception.PythonExtensionInvalidException;
import com.google.gson.JsonArray;
import com.solrevex.parameter.TextType;

/**
 * A specific annotation which represents that a text parameter is expected. It can declare the expected text type like {@code JSON} or {@code XML}.
 */
public class TextParameterAnnotation extends ExpectedParameterAnnotation {

	/**
	 * Takes exactly one argument (see getParameterCount), which names the text type.
	 */
	public TextParameterAnnotation(JsonArray parameters) throws PythonExtensionInvalidException {
		super(parameters);
	}

	/**
	 * Returns the text language as defined by the first argument. For an unknown one, {@link TextType#PLAIN} is returned.
	 */
	public TextType getTextType() {
		final TextType textType;
		// The match is exact and case-sensitive, so "json" or "Json" falls through to PLAIN.
		switch (getParameter(0).getAsString()) {
			case "JSON":
				textType = TextType.JSON;
				break;
			case "XML":
				textType = TextType.XML;
				break;
			case "HTML":
				textType = TextType.HTML;
				break;
			case "SQL":
				textType = TextType.SQL;
				break;
			case "PYTHON":
				textType = TextType.PYTHON;
				break;
			default:
				textType = TextType.PLAIN;
				break;
		}
		return textType;
	}

	@Override
	public String toString() {
		return "TextParameterAnnotation{" +
				"textType=" + getTextType() +
				'}';
	}

	@Override
	protected int getParameterCount() {
		// Only index 0 is ever read.
		return 1;
	}
}
