package com.lanveto.ai.pel.python.script;

import com.lanveto.ai.pel.python.script.result.PythonScriptResult;
import com.solrevex.tools.ValidationUtilV2;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Represents a Python script task. Contains computationally important data such as the {@link PythonBaseScript} that may be run,
 * {@link CompletableFuture} for this runner, {@link #getScript()}, success status, runtime, etc.
 */
public abstract class PythonScriptTask {

	/**
	 * Every state other than READY is final. setState only moves out of READY, so the first mark
	 * call wins and every later mark returns false.
	 */
	protected static final int STATE_READY     = 0;
	protected static final int STATE_SUCCESS   = 3;
	protected static final int STATE_ERROR     = 4;
	protected static final int STATE_EXCEPTION = -1;

	private final PythonBaseScript script;

	/**
	 * Stays -1 until a success or error mark records it. The getter refuses to read it in any
	 * other state.
	 */
	private volatile long runtimeInMs   = -1;
	private volatile int  statusCode    = 0;
	private volatile String errorMsg = null;
	private volatile String errorId = null;
	private volatile String[] errorArgs = null;

	/**
	 * Set inside the synchronized setState and read after getState, so getException sees the
	 * exception stored by the winning mark.
	 */
	private final AtomicReference<Exception> ex = new AtomicReference<>(null);
	/**
	 * Assigned at most once through setCleanupRunnable. Subclasses pass it into the result or
	 * start it themselves on the exception path.
	 */
	protected Runnable cleanupRunnable;
	private volatile int state;

	/**
	 * Guards completeScriptTaskAsync so that only one thread ever computes and completes the
	 * future.
	 */
	private final AtomicBoolean                             futureTaskStarted  = new AtomicBoolean(false);
	private final CompletableFuture<PythonScriptResult> completableFuture;

	/**
	 * @param script the {@link PythonBaseScript} that was created for this Python run request (e.g. execute(...) or tune(...))
	 */
	protected PythonScriptTask(PythonBaseScript script) {
		this.script = script;
		this.state = STATE_READY;
		this.completableFuture = new CompletableFuture<>();
	}

	/**
	 * @return the {@link PythonBaseScript} for this {@link PythonScriptTask}.
	 */
	public PythonBaseScript getScript(){
		return script;
	}

	/**
	 * @return the {@link CompletableFuture<PythonScriptResult>} for this script execution.
	 */
	public CompletableFuture<PythonScriptResult> getCompletableFuture() {
		return completableFuture;
	}

	/**
	 * Mark script task as successful.
	 *
	 * @param runtimeInMs amount of runtime in milliseconds
	 * @return true for successful call; false for unsuccessful call (e.g. exception, error, or success already marked)
	 */
	public boolean markSuccessful(long runtimeInMs) {
		return setState(STATE_SUCCESS, () -> this.runtimeInMs = runtimeInMs);
	}

	/**
	 * Mark script task as an error without message.
	 *
	 * @param statusCode the status code for this error
	 * @param runtimeInMs amount of runtime in milliseconds
	 * @return true for successful call; false for unsuccessful call (e.g. exception, success, or already marked error)
	 */
	public boolean markError(int statusCode, long runtimeInMs) {
		return setState(STATE_ERROR, () -> {
			this.statusCode = statusCode;
			this.runtimeInMs   = runtimeInMs;
		});
	}

	/**
	 * Mark script task as an error with message.
	 *
	 * @param statusCode the status code for this error
	 * @param runtimeInMs amount of runtime in milliseconds
	 * @param errorMsg error message to display
	 * @return true for successful call; false for unsuccessful call (e.g. exception, success, or already marked error)
	 */
	public boolean markError(int statusCode, long runtimeInMs, String errorMsg) {
		return setState(STATE_ERROR, () -> {
			this.statusCode = statusCode;
			this.runtimeInMs   = runtimeInMs;
			this.errorMsg = errorMsg;
		});
	}

	/**
	 * Marks an error by message id and arguments instead of plain text. The same first-mark-wins
	 * rule applies as for the other overloads.
	 */
	public boolean markError(int statusCode, long runtimeInMs, String errorId, String[] errorArgs) {
		return setState(STATE_ERROR, () -> {
			this.statusCode = statusCode;
			this.runtimeInMs   = runtimeInMs;
			this.errorId = errorId;
			this.errorArgs = errorArgs;
		});
	}

	/**
	 * Mark script task as an exception.
	 *
	 * @param ex the script's exception
	 * @return true for successful call; false for unsuccessful call (e.g. exception already marked, success, or error)
	 */
	public boolean markException(Exception ex) {
		ValidationUtilV2.requireNonNull(ex, "ex");
		return setState(STATE_EXCEPTION, () -> this.ex.set(ex));
	}

	/**
	 * @return true if and only if this task is marked as successful; false otherwise.
	 */
	public boolean isSuccess() {
		return getState() == STATE_SUCCESS;
	}

	/**
	 * @return true if and only if this task is marked as an error; false otherwise.
	 */
	public boolean isError() {
		return getState() == STATE_ERROR;
	}

	/**
	 * @return true if and only if this task is marked as an exception; false otherwise.
	 */
	public boolean isException() {
		return getState() == STATE_EXCEPTION;
	}

	/**
	 * @return the recorded runtime for this task if it was marked as successful or error.
	 * @throws IllegalStateException if nothing was marked as successful or error. See {@link #markSuccessful(long)} and {@link #markError(int, long)}.
	 */
	public long getRuntimeInMs() {
		int curState = getState();
		if (curState == STATE_SUCCESS || curState == STATE_ERROR) {
			return runtimeInMs;
		}
		throw new IllegalStateException(String.format("Cannot get runtime in ms because state was %d", curState));
	}

	/**
	 * @return the status code for this exit status if it was marked as successful or error.
	 * @throws IllegalStateException if nothing was marked as successful or error. See {@link #markError(int, long)}
	 */
	public int getStatusCode() {
		// A success mark never sets the status code, so after success this returns the initial 0.
		int curState = getState();
		if (curState != STATE_SUCCESS && curState != STATE_ERROR) {
			throw new IllegalStateException(String.format("Cannot get status code because state was %d", curState));
		}
		return this.statusCode;
	}

	/**
	 * @return the exception if this task was marked as an exception.
	 * @throws IllegalStateException if nothing was marked as an exception. See {@link #markException(Exception)}
	 */
	public Exception getException() {
		int curState = getState();
		if (curState != STATE_EXCEPTION) {
			throw new IllegalStateException(String.format("Cannot get exception because state was %d", curState));
		}
		return ex.get();
	}

	/**
	 * Unlike the getters above, these do not check the state. They return null unless the matching
	 * markError overload set them.
	 */
	public String getErrorMessage() {
		return errorMsg;
	}

	public String getErrorId() {
		return errorId;
	}

	public String[] getErrorArgs() {
		return errorArgs;
	}

	/**
	 * Computes the result of this task on a separate daemon thread and completes the future with it. Only the first call
	 * has an effect.
	 */
	public void completeScriptTaskAsync(){
		if (futureTaskStarted.compareAndSet(false, true)) {
			// Any exception from the callable, including a rethrown PythonScriptStoppedException,
			// completes the future exceptionally instead of escaping the thread. As a daemon
			// thread it does not keep the JVM alive.
			Thread resultComputation = new Thread(() -> {
				try {
					getCompletableFuture().complete(getFutureTask().call());
				} catch (Exception e) {
					getCompletableFuture().completeExceptionally(e);
				}
			});
			resultComputation.setDaemon(true);
			resultComputation.setName("python-script-task-finalizer");
			resultComputation.start();
		}
	}

	/**
	 * @return the {@link Callable<PythonScriptResult>} to be run for this script task.
	 */
	protected abstract Callable<PythonScriptResult> getFutureTask();

	/**
	 * Sets the {@link Runnable} to be run after the result has been computed. Should clean up physical resources.
	 *
	 * Only the first call sets the runnable, later calls are ignored.
	 *
	 * @param cleanupRunnable the {@link Runnable}, cannot be null
	 */
	void setCleanupRunnable(Runnable cleanupRunnable) {
		// Only the first non-null runnable is kept. Once one is set, later arguments are ignored
		// without being validated, even null.
		if (this.cleanupRunnable == null) {
			this.cleanupRunnable = ValidationUtilV2.requireNonNull(cleanupRunnable, "cleanupRunnable");
		}
	}

	protected synchronized int getState(){
		return state;
	}

	/**
	 * The initializer runs before the state changes, both under the same lock. A caller that sees
	 * the new state through getState therefore also sees the fields it set.
	 */
	private synchronized boolean setState(int newState, Runnable stateInitializer) {
		// do not allow to change state if state is not unprocessed
		if (this.state == STATE_READY) {
			stateInitializer.run();
			this.state = newState;
			return true;
		}
		return false;
	}
}
