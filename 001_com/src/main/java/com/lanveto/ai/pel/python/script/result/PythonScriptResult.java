package com.lanveto.ai.pel.python.script.result;

import com.lanveto.ai.pel.python.exception.PythonScriptResultClosedException;

/**
 * A Python script result. Covers information of a script execution including metadata, output and runtime.
 * Results only have limited/time-bound availability.
 *
 */
public interface PythonScriptResult extends AutoCloseable {

    /**
     * Gets the identifier of the base script this result is associated with.
     *
     * @return the id
     */
    String getId();

    /**
     * Gets the run time in milliseconds.
     *
     * @return the runtime in ms
     */
    long getRuntimeInMs();

    /**
     * Gets the exit code of the script's execution.
     * @return exit code
     */
    int getExitCode();

    /**
     * Whether the result indicates a successful execution of the Python script.
     * @return success
     */
    boolean isSuccess();


    /**
     * Gets the error message.
     *
     * @return error message or {@code null}
     */
    String getErrorMessage() throws PythonScriptResultClosedException;

    /**
     * Closes the result asynchronously (async to avoid blocking announced cancellations/stoppage).
     * Any associated file handles will be released.
     */
    void closeResultAsync();

    /**
     * Delegates to the async variant so try-with-resources and cancellation never wait for
     * cleanup.
     */
    @Override
    default void close() {
        // do not block other threads here since close can be called via cancellation
        closeResultAsync();
    }

}
