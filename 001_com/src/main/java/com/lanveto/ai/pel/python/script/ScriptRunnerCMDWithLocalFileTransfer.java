/*
 * Runs a Python script as an external process started through a generated shell script, after
 * writing the sources to the working directory and the inputs to the inputs directory.
 * createRunner makes the task and returns a callable that writes the files, starts the process and
 * hooks onto its completion to mark the task and complete its future. The terminator reference
 * links the runner and createStopCallback: it starts as a no-op and is replaced by a kill action
 * once the process is running.
 */
package com.lanveto.ai.pel.python.script;

import com.lanveto.ai.pel.distribution.PythonDistributionReference;
import com.lanveto.ai.pel.python.exception.PythonScriptStoppedException;
import com.lanveto.ai.pel.python.settings.PythonSDKSettings;
import com.lanveto.ai.pel.python.util.PythonDistributionTools;
import com.lanveto.ai.pel.python.util.PythonRunnerTools;
import com.lanveto.ai.pel.util.ExternalProcess;
import com.lanveto.ai.pel.util.ExternalProcessBuilder;
import com.solrevex.tools.LogService;

import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.logging.Level;

/**
 * An {@link AbstractScriptRunnerWithLocalFileTransfer} that is used to run Python scripts as an external process
 * executing a generated shell script. Inputs are written to and results are read from the local file system.
 *
 */
class ScriptRunnerCMDWithLocalFileTransfer extends AbstractScriptRunnerWithLocalFileTransfer {

	/**
	 * Until the process has started, a stop request runs this no-op.
	 */
	private final AtomicReference<Callable<Void>> terminator = new AtomicReference<>(() -> null);

	/**
	 * Replaced on each createRunner call, so getTask returns null before the first call.
	 */
	private PythonScriptTask task;

	@Override
	public Callable<Void> createRunner(PythonDistributionReference distRef, PythonBaseScript script) {
		PythonScriptTaskLocalFiles localTask = new PythonScriptTaskLocalFiles(script);
		this.task = localTask;

		return () -> {
			AtomicInteger exitValue = new AtomicInteger(0);
			AtomicLong startTime = new AtomicLong();
			AtomicLong endTime = new AtomicLong();

			// get streams and write them to disk
			final List<PythonStreamProvider> sourceProviders = script.createSourceProviders(inputsDir);
			PythonRunnerTools.writeContentToDisk(sourceProviders, workingDir);
			// The first source provider is taken as the main script; an empty list fails here with
			// an IndexOutOfBoundsException.
			Path mainSourceFile = workingDir.resolve(sourceProviders.get(0).getContentName());
			PythonRunnerTools.writeContentToDisk(script.createInputProviders(inputsDir), inputsDir);

			startTime.set(System.currentTimeMillis());

			// setCleanupRunnable keeps only the first runnable, so calling the runner again does
			// not replace it.
			task.setCleanupRunnable(this::cleanupRun);

			// build run command
			List<String> inputArguments = script.createArguments(workingDir);
			List<String> commands = PythonDistributionTools.createPythonInvocationCommands(distRef);
			// The command line is the interpreter invocation, then the main script path, then the
			// script arguments.
			commands.add(mainSourceFile.toString());
			commands.addAll(inputArguments);
			Path shellScript = PythonDistributionTools.formatPythonInvocationCommandsAndWriteToShellScript(commands, workingDir);

			ExternalProcess result = ExternalProcessBuilder.newBuilder()
					.workingDir(workingDir)
					.addEnv("CRYPTOGRAPHY_OPENSSL_NO_LEGACY", "True")
					.addEnv("CONDA_ENVS_PATH", PythonSDKSettings.getMiniforgeEnvDir().toAbsolutePath().toString())
					.outputConsumer(localTask::addResultLine)
					.errorConsumer(localTask::addErrorLine)
					.id(String.format("Python script %s", script.getId()))
					.command(shellScript.toAbsolutePath().toString())
					.startProcess();

			// Marking the exception before the kill makes the completion handler see isException,
			// so it neither marks an error nor logs.
			terminator.set((Callable<Void>) () -> {
				task.markException(new PythonScriptStoppedException());
				result.killExternalProcessNow();
				return null;
			});

			// Runs when the process ends; for example, exit value 2 after 500 ms calls
			// markError(2, 500).
			result.getProcessFuture().thenApply(process -> {
				endTime.set(System.currentTimeMillis());
				exitValue.set(process.exitValue());
				long runtime = endTime.get() - startTime.get();
				// only an exit value of 0 counts as success
				if (exitValue.get() == 0) {
					// Result outputs are set before markSuccessful, and the future is completed
					// only afterwards.
					AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
						setResultOutputs(script);
						task.markSuccessful(runtime);
						return null;
					});
				} else if (!task.isException()) {
					task.markError(exitValue.get(), runtime);
				}
				if (!task.isException()) {
					LogService.getRoot().log(Level.FINE, () -> String.format("Python: Ran Python script %s via distribution %s in %d ms.",
							script.getId(), distRef.getDist().toDistributionString(), endTime.get() - startTime.get()));
				}
				// Reached on every path, including after a stop; the future task then returns a
				// result or throws, depending on the final state.
				task.completeScriptTaskAsync();
				return null;
			});
			// Returns as soon as the process has started; the result arrives through the task's
			// CompletableFuture.
			return null;
		};
	}

	@Override
	public Supplier<Callable<Void>> createStopCallback() {
		// The reference is read only when the supplier is called, so a callback taken before the
		// process started still gets the later kill action.
		return terminator::get;
	}

	@Override
	public PythonScriptTask getTask() {
		return task;
	}
}
