/* Stand-in for the data science studio's API: base class of preconditions of an input port. */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.InputPort;

/**
 * A {@link Precondition} of one input port.
 */
public abstract class AbstractPrecondition implements Precondition {

	private final InputPort inputPort;

	public AbstractPrecondition(InputPort inputPort) {
		this.inputPort = inputPort;
	}

	public InputPort getInputPort() {
		return inputPort;
	}

	@Override
	public String toString() {
		return getDescription();
	}
}
