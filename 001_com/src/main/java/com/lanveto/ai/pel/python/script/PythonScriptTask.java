package com.lanveto.ai.pel.python.script;

import com.lanveto.ai.pel.python.script.result.PythonScriptResult;
import com.solrevex.tools.ValidationUtilV2;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Represents a Python script task to be executed. Provides methods to check the state, mark the success or failure
 * state, and fetch the runtime and status code. The {@link Future}-task of this {@link PythonScriptTask} is started
 * when this instance is asked to do via {@link #completeScriptTaskAsync()}.
 *
 */
public abstract class PythonScriptTask {

	/**
	 * Only STATE_READY is non-terminal; setState leaves it only once, so whichever mark call comes
	 * first decides the outcome and every later mark returns false.
	 */
	protected static final int STATE_READY = 0;
	protected static final int STATE_SUCCESS = 3;
	protected static final int STATE_ERROR = 4;
	protected static final int STATE_EXCEPTION = -1;

	protected Runnable cleanupRunnable;

	private final PythonBaseScript script;
	/**
	 * Stays -1 until markSuccessful or markError records a runtime.
	 */
	private volatile long runtimeInMs = -1;
	/**
	 * Starts at 0 and markSuccessful never changes it, so a successful task reports status code 0.
	 */
	private volatile int statusCode = STATE_READY;
	private volatile String errorMsg = null;
	private final AtomicReference<Exception> ex = new AtomicReference<>(null);
	private volatile int state;
	private final AtomicBoolean futureTaskStarted = new AtomicBoolean(false);

	private final CompletableFuture<PythonScriptResult> completableFuture;

	protected PythonScriptTask(PythonBaseScript script) {
		this.script = script;
		this.state = STATE_READY;
		this.completableFuture = new CompletableFuture<>();
	}

	/**
	 * Get the {@link CompletableFuture} representing the future task and returning a
	 * {@link PythonScriptResult}. The future-task is started when this instance is asked to do so via
	 * {@link #completeScriptTaskAsync()}.
	 *
	 * @return the {@link Future}
	 */
	public CompletableFuture<PythonScriptResult> getCompletableFuture() {
		return this.completableFuture;
	}

	/**
	 * Marks this task as successful.
	 *
	 * @return {@code true} if the task was not already finished before calling this method; {@code false} otherwise.
	 */
	public boolean markSuccessful(final long runtimeInMs) {
		return setState(STATE_SUCCESS, () -> this.runtimeInMs = runtimeInMs);
	}

	/**
	 * Marks this task as error.
	 *
	 * @return {@code true} if the task was not already finished before calling this method; {@code false} otherwise.
	 */
	public boolean markError(final int statusCode, final long runtimeInMs) {
		return setState(STATE_ERROR, () -> {
			this.statusCode = statusCode;
			this.runtimeInMs = runtimeInMs;
		});
	}

	/**
	 * Marks this task as error.
	 *
	 * @return {@code true} if the task was not already finished before calling this method; {@code false} otherwise.
	 */
	public boolean markError(int statusCode, long runtimeInMs, String errorMsg) {
		return setState(STATE_ERROR, () -> {
			this.statusCode = statusCode;
			this.runtimeInMs = runtimeInMs;
			this.errorMsg = errorMsg;
		});
	}

	/**
	 * Marks this task as exceptionally ended.
	 *
	 * @throws IllegalArgumentException
	 * 		if {@code ex} is {@code null}
	 * @return {@code true} if the task was not already finished before calling this method; {@code false} otherwise.
	 */
	public boolean markException(final Exception ex) {
		ValidationUtilV2.requireNonNull(ex, "ex");
		// Validated before setState, so a terminal exception state always holds a non-null
		// exception.
		return setState(STATE_EXCEPTION, () -> this.ex.set(ex));
	}

	/**
	 * Get the {@link PythonBaseScript} this task belongs to.
	 *
	 * @return the {@link PythonBaseScript}
	 */
	public PythonBaseScript getScript() {
		return this.script;
	}

	/**
	 * Whether the task was already finished successfully.
	 *
	 * @return {@code true} if this task ended OK, {@code false} otherwise
	 */
	public boolean isSuccess() {
		return getState() == STATE_SUCCESS;
	}

	/**
	 * Whether the task was already finished with an error.
	 *
	 * @return {@code true} if this task ended with an error, {@code false} otherwise
	 */
	public boolean isError() {
		return getState() == STATE_ERROR;
	}

	/**
	 * Whether the task was already finished with an exception.
	 *
	 * @return {@code true} if this task ended exceptionally, {@code false} otherwise
	 */
	public boolean isException() {
		return getState() == STATE_EXCEPTION;
	}

	/**
	 * Get the runtime in milliseconds of this task.
	 *
	 * @throws IllegalStateException
	 * 		if task was not finished when calling this method
	 * @return the runtime in milliseconds
	 */
	public long getRuntimeInMs() {
		final int curState = getState();
		// Runtime exists only for SUCCESS and ERROR; a task ended by markException has none and
		// throws here as well.
		if (curState != STATE_SUCCESS && curState != STATE_ERROR) {
			throw new IllegalStateException(String.format("Cannot get runtime in ms because state was %d", curState));
		}
		return this.runtimeInMs;
	}

	/**
	 * Get the status code of this task.
	 *
	 * @throws IllegalStateException
	 * 		if task was not finished when calling this method
	 * @return the status code
	 */
	public int getStatusCode() {
		final int curState = getState();
		if (curState != STATE_SUCCESS && curState != STATE_ERROR) {
			throw new IllegalStateException(String.format("Cannot get status code because state was %d", curState));
		}
		return this.statusCode;
	}

	/**
	 * Get the exception this task ended exceptionally on.
	 *
	 * @throws IllegalStateException
	 * 		if task was not marked as ended exceptionally when calling this method
	 * @return the exception
	 */
	public Exception getException() {
		final int curState = getState();
		// Readable only after markException, because the other end states never set the exception.
		if (curState != STATE_EXCEPTION) {
			throw new IllegalStateException(String.format("Cannot get exception because state was %d", curState));
		}
		return this.ex.get();
	}

	/**
	 * Get the error message of this task iff it is available. Depending on the implementation, this might be {@code
	 * null} or an error line of the external process.
	 *
	 * @return the error message of this task or {@code null} if no such message exists/can be derived
	 */
	public String getErrorMessage() {
		return errorMsg;
	}

	/**
	 * Completes this script task by starting the future task of this instance and retrieving its result.
	 */
	public void completeScriptTaskAsync() {
		// The compareAndSet starts at most one finalizer thread however often this is called, so
		// the future task runs only once.
		if (futureTaskStarted.compareAndSet(false, true)) {
			Thread resultComputation = new Thread(() -> {
				try {
					// Anything thrown by the future task completes the future exceptionally rather
					// than leaving waiters blocked.
					getCompletableFuture().complete(getFutureTask().call());
				} catch (Exception e) {
					getCompletableFuture().completeExceptionally(e);
				}
			});
			// Daemon, so a future task that blocks for a long time cannot keep the JVM alive.
			resultComputation.setDaemon(true);
			resultComputation.setName("python-script-task-finalizer");
			resultComputation.start();
		}
	}

	/**
	 * Generates the task that is to be executed by the {@link CompletableFuture} of this {@link PythonScriptTask}. This
	 * method can be freely implemented (e.g., blocking any actual thread such as waiting until a process ended).
	 *
	 * @return the task to execute
	 */
	protected abstract Callable<PythonScriptResult> getFutureTask();

	/**
	 * Allows to set the cleanup runnable, which will be thrown out into a temporary thread if an exception occurs.
	 * Only the first runnable set is kept.
	 *
	 * @param cleanupRunnable
	 * 		the runnable to execute for cleanup
	 */
	void setCleanupRunnable(Runnable cleanupRunnable) {
		// When a runnable is already set, later arguments are ignored without validation, so a
		// null is rejected only on the first call.
		if (this.cleanupRunnable == null) {
			this.cleanupRunnable = ValidationUtilV2.requireNonNull(cleanupRunnable, "cleanupRunnable");
		}
	}

	/**
	 * Get the current {@link #state}.
	 *
	 * @return the state
	 */
	protected synchronized int getState() {
		return state;
	}

	/**
	 * Initialized state. Will set the new {@code newState} and runs {@code stateInitializer} iff state is {@code
	 * STATE_READY} upon calling this method. The two operations are performed synchronously.
	 *
	 * @param newState
	 * 		the state to be set as {@link #state}
	 * @param stateInitializer
	 * 		the runnable that should be executed before the adjusting {@code state}
	 * @return {@code true} if state was adjusted, {@code false} otherwise
	 */
	private synchronized boolean setState(int newState, Runnable stateInitializer) {
		// Check and update share the lock, so two concurrent marks cannot both succeed.
		if (state == STATE_READY) {
			// The initializer runs before the state changes, so anyone who sees the terminal state
			// through getState also sees its runtime, status code, message or exception.
			stateInitializer.run();
			state = newState;
			return true;
		} else {
			return false;
		}
	}
}
