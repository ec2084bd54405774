/* Stand-in for the data science studio's API: listener only for the stop of a process. */
package com.solrevex;

/**
 * A {@link ProcessStateListener} that only wants to know when a process stops.
 */
public interface ProcessStoppedListener extends ProcessStateListener {

	@Override
	default void started(Process process) {
		// only the stop is of interest
	}
}
