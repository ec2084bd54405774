/* Stand-in for the data science studio's API: the studio's version and execution mode. */
package com.solrevex;

import com.solrevex.gui.tools.VersionNumber;

import java.awt.GraphicsEnvironment;

/**
 * The running studio.
 */
public final class SolreVex {

	/**
	 * How the studio runs.
	 */
	public enum ExecutionMode {
		/** with its user interface */
		UI(false),
		/** without a user interface */
		COMMAND_LINE(true);

		private final boolean headless;

		ExecutionMode(boolean headless) {
			this.headless = headless;
		}

		public boolean isHeadless() {
			return headless;
		}
	}

	/** the version of this stand-in studio */
	private static final VersionNumber VERSION = new VersionNumber(11, 1, 0);

	private static volatile ExecutionMode executionMode =
			GraphicsEnvironment.isHeadless() ? ExecutionMode.COMMAND_LINE : ExecutionMode.UI;

	private SolreVex() {
	}

	public static VersionNumber getTechnicalVersion() {
		return VERSION;
	}

	public static String getLongTechnicalVersion() {
		return VERSION.getShortLongVersion();
	}

	public static ExecutionMode getExecutionMode() {
		return executionMode;
	}

	/**
	 * Sets how the studio runs; by default {@link ExecutionMode#COMMAND_LINE} on a headless system, else
	 * {@link ExecutionMode#UI}.
	 */
	public static void setExecutionMode(ExecutionMode mode) {
		executionMode = mode;
	}
}
