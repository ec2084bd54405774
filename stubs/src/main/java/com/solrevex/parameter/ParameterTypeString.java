/* Stand-in for the data science studio's API: a text parameter. */
package com.solrevex.parameter;

/**
 * A single-line text parameter.
 */
public class ParameterTypeString extends ParameterType {

	public ParameterTypeString(String key, String description) {
		super(key, description);
	}
}
