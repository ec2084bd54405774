/* Stand-in for the data science studio's API: a real number parameter. */
package com.solrevex.parameter;

/**
 * A real number parameter within a range.
 */
public class ParameterTypeDouble extends ParameterType {

	private final double min;
	private final double max;

	public ParameterTypeDouble(String key, String description, double min, double max) {
		super(key, description);
		this.min = min;
		this.max = max;
	}

	public double getMinValue() {
		return min;
	}

	public double getMaxValue() {
		return max;
	}
}
