/* Stand-in for the data science studio's API: a user error at a port. */
package com.solrevex.operator;

import com.solrevex.operator.ports.Port;

/**
 * A {@link UserError} that concerns a port; the failing operator is the port's owner.
 */
public class PortUserError extends UserError {

	private static final long serialVersionUID = 1L;

	private final transient Port port;

	public PortUserError(Port port, String errorId, Object... arguments) {
		super(port.getPorts().getOwner().getOperator(), errorId, arguments);
		this.port = port;
	}

	public Port getPort() {
		return port;
	}
}
