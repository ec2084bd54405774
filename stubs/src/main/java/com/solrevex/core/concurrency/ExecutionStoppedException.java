/* Stand-in for the data science studio's API: thrown when work in a concurrency context is stopped. */
package com.solrevex.core.concurrency;

/**
 * The work in a {@link ConcurrencyContext} was stopped, e.g. because its process was stopped.
 */
public class ExecutionStoppedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ExecutionStoppedException() {
		super("Execution stopped");
	}
}
