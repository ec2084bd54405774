package com.lanveto.ai.pel.python.script;

import com.lanveto.ai.pel.python.exception.PythonScriptProcessingException;
import com.lanveto.ai.pel.python.exception.PythonScriptStoppedException;
import com.lanveto.ai.pel.python.script.result.PythonScriptResult;
import com.lanveto.ai.pel.python.script.result.PythonScriptResultImpl;
import com.solrevex.tools.ValidationUtilV2;

import java.util.concurrent.Callable;
import java.util.function.Consumer;

/**
 * Python script task for a locally run process. Forwards stdout and stderr lines to the consumers of the script and
 * remembers the last relevant error line.
 */
class PythonScriptTaskLocalFiles extends PythonScriptTask {

	private final Callable<PythonScriptResult> futureTask;
	private final Consumer<String> stdOutConsumer;
	private final Consumer<String> stdErrConsumer;
	/**
	 * The last stderr line seen up to and including the first line that starts with "ERROR:".
	 * Later lines no longer replace it.
	 */
	private String lastErrorLine;
	private boolean loggedErrorLine;

	PythonScriptTaskLocalFiles(PythonBaseScript script){
		super(script);
		this.stdOutConsumer = script.getStdOutConsumer();
		this.stdErrConsumer = script.getStdErrConsumer();
		// Meant to run only after a terminal mark. Reaching it while still READY is reported as a
		// processing failure.
		this.futureTask = () -> {
			if (!isSuccess() && !isError()) {
				if (isException()) {
					// must clean up resources because they won't be cleaned up via error
					new Thread(null, cleanupRunnable, "python_script_cleanup").start();
					Exception exception = getException();
					// throw exception directly if it is PythonScriptStoppedException so that interrupted case can be detected
					if (exception instanceof PythonScriptStoppedException) {
						throw exception;
					} else {
						throw new PythonScriptProcessingException(exception);
					}
				}
				throw new PythonScriptProcessingException(new IllegalStateException("Python script completion task was running before end state was reached!"));
			}
			// Both success and error end here. The result carries cleanupRunnable so that its
			// holder can release the resources.
			return new PythonScriptResultImpl(script.getId(), getRuntimeInMs(), getStatusCode(), isSuccess(), cleanupRunnable, getErrorMessage(), getErrorId(), getErrorArgs());
		};
	}

	@Override
	public String getErrorMessage() {
		String errorMsg = super.getErrorMessage();
		// return error from stderr in case no error was marked before
		return errorMsg != null ? errorMsg : lastErrorLine;
	}

	@Override
	protected Callable<PythonScriptResult> getFutureTask() {
		return this.futureTask;
	}

	/**
	 * Lines are dropped when the script has no stdout consumer. A null line fails validation only
	 * if a consumer exists.
	 */
	void addResultLine(String line){
		if(stdOutConsumer != null){
			stdOutConsumer.accept(ValidationUtilV2.requireNonNull(line, "line"));
		}
	}

	/**
	 * Without a stderr consumer nothing is recorded. For example, lines "a", "ERROR: x", "b" leave
	 * lastErrorLine as "ERROR: x".
	 */
	void addErrorLine(String line) {
		if (stdErrConsumer != null) {
			stdErrConsumer.accept(ValidationUtilV2.requireNonNull(line, "line"));
			// only log previous line if it does not have an apparent error prefix
			// always set lastErrorLine before setting loggedError
			if (!loggedErrorLine) {
				lastErrorLine = line;
			}
			if (line.startsWith("ERROR:")) {
				loggedErrorLine = true;
			}
		}
	}

}
