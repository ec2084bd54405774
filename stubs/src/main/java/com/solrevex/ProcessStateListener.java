/* Stand-in for the data science studio's API: listener for the run states of a process. */
package com.solrevex;

/**
 * Informed when a {@link Process} starts and when it stops (on request or at the end of its run).
 */
public interface ProcessStateListener {

	/**
	 * Called when the process starts running.
	 */
	void started(Process process);

	/**
	 * Called when the process is stopped or has finished its run.
	 */
	void stopped(Process process);
}
