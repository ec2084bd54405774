package com.lanveto.ai.pel.util;

import java.util.concurrent.CompletableFuture;

/**
 * Wrapping around {@link Process}, to make it easier to run external processes on the operation system, with separated way of reading output, error and killing.
 *
 */
public class ExternalProcess {

	private final CompletableFuture<Process> processFuture;

	private final Process process;

	private final Runnable killSwitch;


	/**
	 * Wrapping around {@link Process}.
	 *
	 * @param process
	 * 		the started process
	 * @param killSwitch
	 * 		runnable to kill the process and all its subprocesses
	 */
	public ExternalProcess(Process process, Runnable killSwitch) {
		this.process = process;
		// The exit future is taken once here, so every caller of getProcessFuture shares the same
		// future instance.
		this.processFuture = process.onExit();
		this.killSwitch = killSwitch;
	}

	/**
	 * The started external process
	 *
	 * @return the {@link Process}
	 */
	public Process getProcess() {
		return process;
	}

	/**
	 * @return the future for the process, useful for awaiting the process
	 * @see Process#onExit()
	 */
	public CompletableFuture<Process> getProcessFuture() {
		return processFuture;
	}


	/**
	 * Try killing the external process
	 */
	public void killExternalProcessNow() {
		// Only runs the kill switch supplied by the creator; this class never destroys the process
		// on its own.
		killSwitch.run();
	}
}
