/* Stand-in for the data science studio's API: the input ports of an operator. */
package com.solrevex.operator.ports;

/**
 * The input ports of an operator.
 */
public class InputPorts extends Ports<InputPort> {

	public InputPorts(PortOwner owner) {
		super(owner);
	}

	@Override
	InputPort newPort(String name) {
		return new InputPort(this, name);
	}
}
