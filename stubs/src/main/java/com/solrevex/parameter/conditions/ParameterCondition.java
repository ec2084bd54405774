/* Stand-in for the data science studio's API: a condition under which a parameter is shown. */
package com.solrevex.parameter.conditions;

import com.solrevex.io.process.XMLTools;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.tools.XMLException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A condition on the values of the parameters of a {@link ParameterHandler}; while it is not fulfilled, the parameter
 * it is registered with is hidden. Written to XML as {@code <Condition class="...">} with the tags
 * {@code ConditionParameter}, {@code BecomeMandatory} and those of the subclass.
 */
public abstract class ParameterCondition {

	private static final String ELEMENT_CONDITION = "Condition";
	private static final String ATTRIBUTE_CLASS = "class";
	private static final String ELEMENT_PARAMETER = "ConditionParameter";
	private static final String ELEMENT_MANDATORY = "BecomeMandatory";

	protected ParameterHandler parameterHandler;
	protected String conditionParameter;
	private final boolean becomeMandatory;

	public ParameterCondition(ParameterHandler parameterHandler, boolean becomeMandatory) {
		this(parameterHandler, null, becomeMandatory);
	}

	public ParameterCondition(ParameterHandler parameterHandler, String conditionParameter, boolean becomeMandatory) {
		this.parameterHandler = parameterHandler;
		this.conditionParameter = conditionParameter;
		this.becomeMandatory = becomeMandatory;
	}

	/**
	 * Reads the condition from XML; the parameter handler is set later with {@link #setParameterHandler}.
	 */
	public ParameterCondition(Element element) throws XMLException {
		this.conditionParameter = XMLTools.getTagContents(element, ELEMENT_PARAMETER, false);
		this.becomeMandatory = Boolean.parseBoolean(XMLTools.getTagContents(element, ELEMENT_MANDATORY, false));
	}

	public abstract boolean isConditionFullfilled();

	/**
	 * @return whether the parameter is mandatory while the condition is fulfilled
	 */
	public boolean becomeMandatory() {
		return becomeMandatory;
	}

	public void setParameterHandler(ParameterHandler parameterHandler) {
		this.parameterHandler = parameterHandler;
	}

	/**
	 * @return the condition as XML element of the document
	 */
	public Element getDefinitionAsXML(Document document) {
		Element element = document.createElement(ELEMENT_CONDITION);
		element.setAttribute(ATTRIBUTE_CLASS, getClass().getName());
		if (conditionParameter != null) {
			XMLTools.addTag(element, ELEMENT_PARAMETER, conditionParameter);
		}
		XMLTools.addTag(element, ELEMENT_MANDATORY, String.valueOf(becomeMandatory));
		getDefinitionAsXML(element);
		return element;
	}

	/**
	 * Adds the subclass's tags to the element.
	 */
	public abstract void getDefinitionAsXML(Element element);
}
