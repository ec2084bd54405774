package com.lanveto.ai.pel.python.script.result;

import com.solrevex.tools.ValidationUtilV2;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * {@link PythonScriptResult} for engine executions.
 *
 */
public class PythonScriptResultLocal implements PythonScriptResult {

    private final String id;
    private final int exitCode;
    private final boolean success;
    private final long runtimeInMs;
    private final Runnable cleanupRunnable;
    private final String errorMessage;
    /**
     * Guards cleanup so it starts at most once per result.
     */
    private final AtomicBoolean closed = new AtomicBoolean(false);

    /**
     * Instantiates a new python execution result engine.
     *
     * @param id              the base script id
     * @param runtimeInMs     the runtime in ms
     * @param exitCode        the exit code
     * @param success         whether the result signals successful execution of the Python script
     * @param cleanupRunnable to be called upon closing
     * @param errorMessage    the error message, may be {@code null}
     */
    public PythonScriptResultLocal(String id, long runtimeInMs, int exitCode, boolean success, Runnable cleanupRunnable, String errorMessage) {
        // id must be non-empty; errorMessage may stay null.
        this.id = ValidationUtilV2.requireNonEmptyString(id, "id");
        this.runtimeInMs = runtimeInMs;
        this.exitCode = exitCode;
        this.success = success;
        this.cleanupRunnable = ValidationUtilV2.requireNonNull(cleanupRunnable, "cleanupRunnable");
        this.errorMessage = errorMessage;
    }


    @Override
    public String getId() {
        return id;
    }

    @Override
    public long getRuntimeInMs() {
        return runtimeInMs;
    }

    @Override
    public int getExitCode() {
        return exitCode;
    }

    @Override
    public boolean isSuccess() {
        return success;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String getErrorId() {
        return null;
    }

    @Override
    public String[] getErrorArgs() {
        return null;
    }

    @Override
    public void closeResultAsync() {
        // Only the first close starts cleanup; repeated calls return immediately.
        if (closed.compareAndSet(false, true)) {
            // Each result starts its own named thread. The caller does not wait for cleanup to
            // finish.
            new Thread(null, cleanupRunnable, "python_workdir_cleanup").start();
        }
    }
}
