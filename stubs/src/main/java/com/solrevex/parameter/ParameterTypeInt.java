/* Stand-in for the data science studio's API: an integer parameter. */
package com.solrevex.parameter;

/**
 * An integer parameter within a range.
 */
public class ParameterTypeInt extends ParameterType {

	private final int min;
	private final int max;

	public ParameterTypeInt(String key, String description, int min, int max) {
		super(key, description);
		this.min = min;
		this.max = max;
	}

	public int getMinValue() {
		return min;
	}

	public int getMaxValue() {
		return max;
	}
}
