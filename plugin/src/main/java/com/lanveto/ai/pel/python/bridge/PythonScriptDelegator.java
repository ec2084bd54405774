package com.lanveto.ai.pel.python.bridge;

import com.lanveto.ai.pel.distribution.PythonDistributionReference;
import com.lanveto.ai.pel.python.exception.PythonScriptRunnerException;
import com.lanveto.ai.pel.python.script.PythonBaseScript;
import com.lanveto.ai.pel.python.script.PythonScriptRunner;
import com.lanveto.ai.pel.python.script.PythonScriptRunnerFactory;
import com.lanveto.ai.pel.python.script.PythonScriptTask;
import com.lanveto.ai.pel.python.script.result.SubmissionResult;
import com.solrevex.core.concurrency.ConcurrencyContext;
import com.solrevex.core.concurrency.ExecutionStoppedException;
import com.solrevex.telemetry.commons.ObservabilityUtil;
import com.solrevex.tools.LogService;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.logging.Level;

/**
 * Delegator to execute Python scripts on a Python distribution. This class only exists once per
 * process and is responsible for the proper execution.
 */
enum PythonScriptDelegator {

	INSTANCE;
	/**
	 * Only guards the log line so that it is written once.
	 */
	private final AtomicBoolean initialized = new AtomicBoolean(false);

	synchronized void initialize() {
		if (initialized.compareAndSet(false, true)) {
			LogService.getRoot().log(Level.FINE, "Initializing Python distribution script runner");
		}
	}

	/**
	 * Synchronized on the single instance, so only one submission at a time creates a runner and
	 * hands work to the concurrency context.
	 */
	synchronized SubmissionResult submitScript(PythonDistributionReference distRef,
											   PythonBaseScript script,
											   CommunicationMode communicationMode,
											   DataExchangeMode dataExchangeMode,
											   final ConcurrencyContext concurrencyContext)
			throws PythonScriptRunnerException {

		// Each submission gets a new runner. Its callables, stop callback and task are all taken
		// before execution starts.
		PythonScriptRunner scriptRunner = PythonScriptRunnerFactory.INSTANCE.createNewRunner(communicationMode,
				dataExchangeMode);
		Callable<Void> prepareRun = scriptRunner.prepareRun(distRef, script);
		Callable<Void> pyRun = scriptRunner.createRunner(distRef, script);
		Supplier<Callable<Void>> stopCallback = scriptRunner.createStopCallback();
		PythonScriptTask task = scriptRunner.getTask();
		// Prepare must finish before the run starts. An exception from either step is recorded on
		// the task instead of being thrown, so the caller sees it through the returned future.
		Callable<Void> combinedCallable = ObservabilityUtil.wrapCallable(() -> {
			try {
				// prepares the script execution
				prepareRun.call();
				// now run the script
				pyRun.call();
			} catch (Exception e) {
				// we have an exception during run or prepare, so we mark this task with an exception to avoid
				// waiting till it times out.
				task.markException(e);
				task.completeScriptTaskAsync();
			}
			return null;
		});
		try {
			// A stop of the execution triggers the runner's stop callback instead of being
			// rethrown.
			concurrencyContext.call(List.of(combinedCallable));
		}catch(ExecutionStoppedException e) {
			try {
				// this callable sends the stop message for the PythonScriptRunner
				stopCallback.get().call();
			} catch (Exception ex) {
				// we have an exception during stop call, so we mark this task with an exception to avoid
				// waiting till it times out.
				task.markException(ex);
				task.completeScriptTaskAsync();
			}
		} catch (Exception e) {
			// we have an exception during submission, so we mark this task with an exception to avoid
			// waiting till it times out.
			task.markException(e);
			task.completeScriptTaskAsync();
		}
		// in all cases above, we will return the task, the caller must handle the exceptions
		return new SubmissionResult(task.getCompletableFuture(), stopCallback);
	}
}
