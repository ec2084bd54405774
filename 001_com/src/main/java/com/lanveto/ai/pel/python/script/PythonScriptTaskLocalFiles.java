package com.lanveto.ai.pel.python.script;

import com.lanveto.ai.pel.python.exception.PythonScriptProcessingException;
import com.lanveto.ai.pel.python.exception.PythonScriptStoppedException;
import com.lanveto.ai.pel.python.script.result.PythonScriptResult;
import com.lanveto.ai.pel.python.script.result.PythonScriptResultLocal;
import com.solrevex.tools.ValidationUtilV2;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * Represents a Python script task with local files to maintain, forwarding result and error lines received from
 * the execution to the consumers of the script.
 *
 */
class PythonScriptTaskLocalFiles extends PythonScriptTask {

	private final Callable<PythonScriptResult> futureTask;

	private final Consumer<String> stdOutConsumer;
	private final Consumer<String> stdErrConsumer;

	/**
	 * Written by the error consumer and read through getErrorMessage as the fallback error text.
	 */
	private String lastErrorLine;
	private boolean loggedErrorLine;

	PythonScriptTaskLocalFiles(PythonBaseScript script) {
		super(script);

		// set up consumers for std and error streams for external process
		stdOutConsumer = script.getStdOutConsumer();
		stdErrConsumer = script.getStdErrConsumer();

		// set up future task
		futureTask = () -> {
			// Runs on the finalizer thread and must see a terminal state. On success or error,
			// cleanup is handed to the result instead of being run here.
			if (this.isSuccess() || this.isError()) {
				return new PythonScriptResultLocal(script.getId(), getRuntimeInMs(), getStatusCode(), this.isSuccess(),
						cleanupRunnable, getErrorMessage());
			} else if (this.isException()) {
				// need to delete the files, but not where the "get" happens that caught this exception
				new Thread(null, cleanupRunnable, "python_workdir_cleanup").start();

				Exception exception = getException();
				// Only the stop exception stays unwrapped; every other exception is wrapped below.
				if (exception instanceof PythonScriptStoppedException) {
					// keep the PythonScriptStoppedException unwrapped, so it can be detected as user abort
					throw exception;
				}
				throw new PythonScriptProcessingException(exception);
			} else {
				// Reached only when completeScriptTaskAsync is called while the state is still
				// READY.
				throw new PythonScriptProcessingException(new IllegalStateException(
						"Python script completion task was running before end state was reached!"));
			}
		};
	}

	@Override
	public String getErrorMessage() {
		String errorMsg = super.getErrorMessage();
		// A message passed to markError takes precedence over the captured stderr line.
		return errorMsg != null ? errorMsg : lastErrorLine;
	}

	@Override
	protected Callable<PythonScriptResult> getFutureTask() {
		return futureTask;
	}

	/**
	 * Passes a standard output line of this task to the stdout consumer, if there is one.
	 *
	 * @param line
	 * 		the line
	 * @throws IllegalArgumentException
	 * 		if the given {@code line} is {@code null}
	 */
	void addResultLine(final String line) {
		if (stdOutConsumer != null) {
			stdOutConsumer.accept(ValidationUtilV2.requireNonNull(line, "line"));
		}
	}

	/**
	 * Passes an error output line of this task to the stderr consumer, if there is one, and remembers it as error
	 * message until the first line starting with {@code ERROR:} was seen.
	 *
	 * @param line
	 * 		the line
	 * @throws IllegalArgumentException
	 * 		if the given {@code line} is {@code null}
	 */
	void addErrorLine(final String line) {
		if (stdErrConsumer != null) {
			stdErrConsumer.accept(ValidationUtilV2.requireNonNull(line, "line"));
			// The stored line keeps moving until an ERROR: line arrives. That line itself is kept,
			// because it is stored before the check below. Example: "a", "ERROR: x", "b" leaves
			// "ERROR: x".
			if (!loggedErrorLine) {
				lastErrorLine = line;
			}
			if (line.startsWith("ERROR:")) {
				loggedErrorLine = true;
			}
		}
	}
}
