/* Stand-in for the data science studio's API: thrown when an operator sees that its process was stopped. */
package com.solrevex.operator;

/**
 * Thrown by {@link Operator#checkForStop()} when the process was asked to stop.
 */
public class ProcessStoppedException extends OperatorException {

	private static final long serialVersionUID = 1L;

	public ProcessStoppedException(Operator operator) {
		super("Process stopped in operator " + (operator == null ? "?" : operator.getName()));
	}
}
