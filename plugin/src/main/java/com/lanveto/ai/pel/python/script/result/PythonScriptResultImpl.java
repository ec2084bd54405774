package com.lanveto.ai.pel.python.script.result;

import com.solrevex.tools.ValidationUtilV2;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implementation of {@link PythonScriptResult}
 */
public class PythonScriptResultImpl implements PythonScriptResult {

	private final String id;
	private final int exitCode;
	private final boolean success;
	private final long runtimeInMs;
	private final Runnable cleanupRunnable;
	private final String errorMessage;
	private final String errorId;
	private final String[] errorArgs;
	/**
	 * Only closeResultAsync reads this flag. It ensures cleanupRunnable is started at most once,
	 * however many times or from however many threads close is called.
	 */
	private final AtomicBoolean closed = new AtomicBoolean(false);

	/**
	 * Default constructor.
	 * 
	 * @param id               The unique identifier of the result
	 * @param runtimeInMs      The runtime of the script in milliseconds
	 * @param exitCode         The exit code of the script
	 * @param success          Whether the script was successful
	 * @param cleanupRunnable  The cleanupRunnable associated with this result
	 * @param errorMessage     Result error message or null if no error occurred
	 * @param errorId          Result error ID or null if no error occurred
	 * @param errorArgs        Result error arguments
	 */
	public PythonScriptResultImpl(String id, long runtimeInMs, int exitCode, boolean success, Runnable cleanupRunnable,
            String errorMessage, String errorId, String[] errorArgs) {
		// id must be non-empty and cleanupRunnable non-null. The error fields may be null, and the
		// errorArgs array is stored as given.
		this.id = ValidationUtilV2.requireNonEmptyString(id, "id");
		this.runtimeInMs = runtimeInMs;
		this.exitCode = exitCode;
		this.success = success;
		this.cleanupRunnable = ValidationUtilV2.requireNonNull(cleanupRunnable, "cleanupRunnable");
		this.errorMessage = errorMessage;
		this.errorId = errorId;
		this.errorArgs = errorArgs;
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
		return errorId;
	}

	@Override
	public String[] getErrorArgs() {
		return errorArgs;
	}

	/**
	 * Cleans up the result and the associated assets asynchronously using a separate thread
	 */
	@Override
	public void closeResultAsync() {
		// compareAndSet lets exactly one caller flip false to true. Every later call returns
		// without starting a thread.
		if (closed.compareAndSet(false, true)) {
			// The caller returns at once. Anything the runnable throws surfaces on the
			// "python_script_cleanup" thread, not in the caller.
			new Thread(null, cleanupRunnable, "python_script_cleanup").start();
		}
	}
}
