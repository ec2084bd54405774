/* Stand-in for the data science studio's API: the declaration of an operator parameter. */
package com.solrevex.parameter;

import com.solrevex.parameter.conditions.ParameterCondition;

import java.util.ArrayList;
import java.util.List;

/**
 * A parameter: key, description, default value, whether it is optional or expert, and the conditions under which it
 * is shown. Values are held as text; {@link #toString(Object)} turns a default value into that text.
 */
public abstract class ParameterType {

	private final String key;
	private final String description;
	private Object defaultValue;
	private boolean optional = true;
	private boolean expert;
	private final List<ParameterCondition> conditions = new ArrayList<>();

	protected ParameterType(String key, String description) {
		this.key = key;
		this.description = description;
	}

	public String getKey() {
		return key;
	}

	public String getDescription() {
		return description;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * @return the default value as text, or {@code null} if there is none
	 */
	public String getDefaultValueAsString() {
		Object value = getDefaultValue();
		return value == null ? null : toString(value);
	}

	/**
	 * @return the value as parameter text
	 */
	public String toString(Object value) {
		return value == null ? null : String.valueOf(value);
	}

	/**
	 * @return the stored text as the operator should see it (e.g. a category index as its name)
	 */
	public String transformValue(String value) {
		return value;
	}

	/**
	 * A parameter is optional if it was declared so, or if its conditions are not all fulfilled (it is hidden then);
	 * with all conditions fulfilled, a condition that makes it mandatory wins.
	 */
	public boolean isOptional() {
		if (!conditions.isEmpty()) {
			if (isHidden()) {
				return true;
			}
			if (conditions.stream().anyMatch(ParameterCondition::becomeMandatory)) {
				return false;
			}
		}
		return optional;
	}

	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public boolean isExpert() {
		return expert;
	}

	public void setExpert(boolean expert) {
		this.expert = expert;
	}

	/**
	 * Shows the parameter only while the condition is fulfilled.
	 */
	public void registerDependencyCondition(ParameterCondition condition) {
		conditions.add(condition);
	}

	public List<ParameterCondition> getConditions() {
		return new ArrayList<>(conditions);
	}

	/**
	 * @return whether a condition is not fulfilled
	 */
	public boolean isHidden() {
		return conditions.stream().anyMatch(c -> !c.isConditionFullfilled());
	}

	@Override
	public String toString() {
		return key;
	}
}
