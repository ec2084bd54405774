/* Stand-in for the data science studio's API: a condition fulfilled when all its conditions are. */
package com.solrevex.parameter.conditions;

import com.solrevex.parameter.ParameterHandler;

import java.util.Arrays;

import org.w3c.dom.Element;

/**
 * Fulfilled when all given conditions are fulfilled.
 */
public class AndParameterCondition extends ParameterCondition {

	private final ParameterCondition[] conditions;

	public AndParameterCondition(ParameterHandler parameterHandler, boolean becomeMandatory, ParameterCondition... conditions) {
		super(parameterHandler, becomeMandatory);
		this.conditions = conditions.clone();
	}

	@Override
	public boolean isConditionFullfilled() {
		return Arrays.stream(conditions).allMatch(ParameterCondition::isConditionFullfilled);
	}

	@Override
	public void setParameterHandler(ParameterHandler parameterHandler) {
		super.setParameterHandler(parameterHandler);
		Arrays.stream(conditions).forEach(c -> c.setParameterHandler(parameterHandler));
	}

	@Override
	public void getDefinitionAsXML(Element element) {
		for (ParameterCondition condition : conditions) {
			element.appendChild(condition.getDefinitionAsXML(element.getOwnerDocument()));
		}
	}
}
