/* Stand-in for the data science studio's API: a parameter naming several columns of the table at an input port. */
package com.solrevex.parameter;

import com.solrevex.operator.ports.InputPort;

/**
 * Names of columns of the table at an input port; the value joins them with {@link #SEPARATOR}.
 */
public class ParameterTypeAttributeSubset extends ParameterType {

	/** separates the column names in the value */
	public static final char SEPARATOR = '\u241e';

	private final InputPort inputPort;

	public ParameterTypeAttributeSubset(String key, String description, InputPort inputPort, boolean optional) {
		super(key, description);
		this.inputPort = inputPort;
		setOptional(optional);
	}

	public InputPort getInputPort() {
		return inputPort;
	}
}
