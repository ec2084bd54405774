/* Stand-in for the data science studio's API: the studio's logging service, on java.util.logging. */
package com.solrevex.tools;

import java.util.logging.Logger;

/**
 * Gives access to the studio's root logger.
 */
public final class LogService {

	/** name of the studio's root logger */
	public static final String ROOT_LOGGER_NAME = "com.solrevex";

	private static final Logger ROOT = Logger.getLogger(ROOT_LOGGER_NAME);

	private LogService() {
	}

	/**
	 * @return the studio's root logger
	 */
	public static Logger getRoot() {
		return ROOT;
	}
}
