/* Stand-in for the data science studio's API: the output ports of an operator. */
package com.solrevex.operator.ports;

/**
 * The output ports of an operator.
 */
public class OutputPorts extends Ports<OutputPort> {

	public OutputPorts(PortOwner owner) {
		super(owner);
	}

	@Override
	OutputPort newPort(String name) {
		return new OutputPort(this, name);
	}
}
