package com.lanveto.ai.pel.python.script;

import com.lanveto.ai.pel.python.exception.PythonScriptProcessingException;
import com.lanveto.ai.pel.python.exception.PythonScriptStoppedException;
import com.lanveto.ai.pel.python.script.result.PythonScriptResult;
import com.lanveto.ai.pel.python.script.result.PythonScriptResultImpl;

import java.util.concurrent.Callable;

/**
 * Python script task for a script run via network file transfer.
 */
class PythonScriptTaskNetworkFileTransfer extends PythonScriptTask {

	private final Callable<PythonScriptResult> futureTask;

	PythonScriptTaskNetworkFileTransfer(PythonBaseScript script){
		super(script);
		// Same completion rule as the local-file task: only a success or error mark yields a
		// result. An exception mark is rethrown after cleanup starts, and no mark at all is a
		// failure. There is no stderr fallback for the message here.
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
			return new PythonScriptResultImpl(script.getId(), getRuntimeInMs(), getStatusCode(), isSuccess(), cleanupRunnable, getErrorMessage(), getErrorId(), getErrorArgs());
		};
	}

	@Override
	protected Callable<PythonScriptResult> getFutureTask() {
		return this.futureTask;
	}

}
