/* Stand-in for the data science studio's API: progress reporting. */
package com.solrevex.tools;

/**
 * Receives the progress of a task.
 */
public interface ProgressListener {

	/**
	 * Sets the number of steps of the task.
	 */
	void setTotal(int total);

	/**
	 * Sets the number of completed steps.
	 */
	void setCompleted(int completed);
}
