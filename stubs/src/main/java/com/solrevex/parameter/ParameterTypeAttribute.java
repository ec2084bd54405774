/* Stand-in for the data science studio's API: a parameter naming a column of the table at an input port. */
package com.solrevex.parameter;

import com.solrevex.operator.ports.InputPort;

/**
 * The name of one column of the table at an input port.
 */
public class ParameterTypeAttribute extends ParameterTypeString {

	private final InputPort inputPort;

	public ParameterTypeAttribute(String key, String description, InputPort inputPort, boolean optional) {
		super(key, description);
		this.inputPort = inputPort;
		setOptional(optional);
	}

	public InputPort getInputPort() {
		return inputPort;
	}
}
