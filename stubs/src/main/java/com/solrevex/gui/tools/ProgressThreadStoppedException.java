/* Stand-in for the data science studio's API: the signal that a progress thread was cancelled. */
package com.solrevex.gui.tools;

/**
 * Thrown inside a cancelled {@link ProgressThread} when it checks for cancellation or reports progress.
 */
public class ProgressThreadStoppedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ProgressThreadStoppedException() {
		super("Progress thread was stopped");
	}
}
