/* Stand-in for the data science studio's API: a boolean parameter. */
package com.solrevex.parameter;

/**
 * A boolean parameter; values are "true" and "false".
 */
public class ParameterTypeBoolean extends ParameterType {

	public ParameterTypeBoolean(String key, String description, boolean defaultValue) {
		super(key, description);
		setDefaultValue(defaultValue);
	}
}
