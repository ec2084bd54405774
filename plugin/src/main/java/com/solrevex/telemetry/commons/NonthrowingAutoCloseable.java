package com.solrevex.telemetry.commons;

/**
 * AutoCloseable that does not throw checked exceptions on {@link #close()}.
 */
public interface NonthrowingAutoCloseable extends AutoCloseable {

	/**
	 * Dropping the throws clause means try-with-resources callers need no catch for Exception.
	 */
	@Override
	void close();
}
