package com.lanveto.ai.pel.python.script.result;

import com.lanveto.ai.pel.python.exception.PythonScriptResultClosedException;

/**
 * Interface for managing script result data.
 */
public interface PythonScriptResult extends AutoCloseable {

	/**
	 * Gets the ID of the result.
	 * 
	 * @return The unique identifier of the result
	 */
	String getId();

	/**
	 * Get the runtime of the result.
	 * 
	 * @return Time the script ran for in milliseconds
	 */
	long getRuntimeInMs();

	/**
	 * Get exit code of the result.
	 * 
	 * @return Exit code of the result
	 */
	int getExitCode();

	/**
	 * Get success status of the result.
	 * 
	 * @return success status of the result
	 */
	boolean isSuccess();

	/**
	 * Get error message of the result, returns null if no error occurred.
	 * 
	 * @throws PythonScriptResultClosedException if the result was already closed
	 * @return error message of the result or null if no error occurred
	 */
	String getErrorMessage() throws PythonScriptResultClosedException;

	/**
	 * Get error ID of the result, returns null if no error occurred.
	 * 
	 * @throws PythonScriptResultClosedException if the result was already closed
	 * @return error ID of the result or null if no error occurred
	 */
	String getErrorId() throws PythonScriptResultClosedException;

	/**
	 * Get error arguments of the result.
	 * 
	 * @throws PythonScriptResultClosedException if the result was already closed
	 * @return error args of the result
	 */
	String[] getErrorArgs() throws PythonScriptResultClosedException;

	/**
	 * Cleans up the result and the associated assets asynchronously.
	 */
	void closeResultAsync();

	/**
	 * Cleans up the result and the associated assets asynchronously.
	 */
	@Override
	default void close() {
		// close() hands off to the asynchronous cleanup, so a try-with-resources block ends
		// without waiting for cleanup to finish. This override declares no checked exception, so
		// such a block needs no catch for close().
		closeResultAsync();
	}
}
