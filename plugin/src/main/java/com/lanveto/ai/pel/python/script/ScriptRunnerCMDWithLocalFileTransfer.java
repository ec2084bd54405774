package com.lanveto.ai.pel.python.script;

import com.lanveto.ai.pel.distribution.PythonDistributionReference;
import com.lanveto.ai.pel.python.exception.PythonScriptStoppedException;
import com.lanveto.ai.pel.python.settings.PythonSDKSettings;
import com.lanveto.ai.pel.python.util.PythonDistributionTools;
import com.lanveto.ai.pel.python.util.PythonRunnerTools;
import com.lanveto.ai.pel.util.ExternalProcess;
import com.lanveto.ai.pel.util.ExternalProcessBuilder;
import com.solrevex.tools.LogService;
import com.solrevex.tools.SystemInfoUtilities;

import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.logging.Level;

/**
 * This script runner runs the desired Python runner locally by running a subprocess.
 * Parameter transfer is achieved over local disk files.
 */
class ScriptRunnerCMDWithLocalFileTransfer extends AbstractScriptRunnerWithLocalFileTransfer {

	/**
	 * Starts as a no-op, so a stop request before the process starts does nothing. It is replaced
	 * once the process is running.
	 */
	private final AtomicReference<Callable<Void>> terminator = new AtomicReference<>(() -> null);
	private PythonScriptTask task;

	@Override
	public Callable<Void> createRunner(PythonDistributionReference dist, PythonBaseScript script) {
		PythonScriptTaskLocalFiles localFilesTask = new PythonScriptTaskLocalFiles(script);
		// Holds the task of the latest createRunner call. getTask returns whichever runner was
		// created last.
		this.task = localFilesTask;
		return () -> {
			AtomicInteger exitValue = new AtomicInteger(0);
			AtomicLong startTime = new AtomicLong();
			AtomicLong endTime = new AtomicLong();
			// providers of all sources, the FIRST one is always the main python source
			List<PythonContentProvider> sourceProviders = script.createSourceProviders(inputsDir);

			// resolve all sources to outputs
			PythonRunnerTools.writeContentToDisk(sourceProviders, workingDir);

			Path mainSourceFile = workingDir.resolve(sourceProviders.get(0).getContentName());

			// write all input files
			PythonRunnerTools.writeContentToDisk(new ArrayList<>(script.createInputProviders(inputsDir).values()), inputsDir);

			startTime.set(System.currentTimeMillis());
			// set cleanup runnable here to ensure that resources can be cleaned up if process is destroyed
			this.task.setCleanupRunnable(this::cleanupRun);
			List<String> inputArguments = script.createArguments(workingDir);
			List<String> commands = PythonDistributionTools.createPythonInvocationCommands(dist);
			// specify main source file that should be run, always the main file
			commands.add(mainSourceFile.toString());
			commands.addAll(inputArguments);

			// write all the invocation commands to a shell script inside the working directory
			Path shellScript = PythonDistributionTools.formatPythonInvocationCommandsAndWriteToShellScript(commands, workingDir);

			ExternalProcess result = ExternalProcessBuilder.newBuilder()
					// specify working dir of python process
					.workingDir(workingDir)
					.addEnv("CRYPTOGRAPHY_OPENSSL_NO_LEGACY", "True")
					.addEnv("CONDA_ENVS_PATH", PythonSDKSettings.getMiniforgeEnvDir().toAbsolutePath().toString())
					// point HOME to a fake home directory on all systems except Windows
					.addEnvUnlessOperatingSystem(
							"HOME",
							() -> PythonSDKSettings.getMiniforgeFakeHomeDir().toAbsolutePath().toString(),
							SystemInfoUtilities.OperatingSystem.WINDOWS)
					.outputConsumer(localFilesTask::addResultLine)
					.errorConsumer(localFilesTask::addErrorLine)
					.id(String.format("Python script %s", script.getId()))
					// execute the command which will execute the shell script
					.command(shellScript.toAbsolutePath().toString())
					.startProcess();

			// Marking first makes the isException checks in the completion handler skip markError,
			// so a killed run ends as stopped rather than as a nonzero exit.
			terminator.set(() -> {
				// mark task as stopped before killing the external process
				task.markException(new PythonScriptStoppedException());
				// terminate the external process
				result.killExternalProcessNow();
				return null;
			});

			// Runs when the process ends. The callable returns right after registering this
			// handler and does not wait for the process.
			result.getProcessFuture().handle((process, failure) -> {
				if (failure != null) {
					if (!task.isException()) {
						task.markException(failure instanceof Exception ? (Exception) failure : new RuntimeException(failure));
					}
					task.completeScriptTaskAsync();
					return null;
				}
				endTime.set(System.currentTimeMillis());
				exitValue.set(process.exitValue());

				// For example, a start of 1000 and an end of 3500 give a runtime of 2500 ms.
				long runtime = endTime.get() - startTime.get();
				if (exitValue.get() == 0) {
					// Outputs are collected before the success mark, so the result computed after
					// completeScriptTaskAsync can rely on them.
					try {
						AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
							setResultOutputs(script);
							task.markSuccessful(runtime);
							return null;
						});
					} catch (RuntimeException e) {
						task.markException(e);
					}
				} else if (!task.isException()) {
					task.markError(exitValue.get(), runtime);
				}

				if (!task.isException()) {
					LogService.getRoot().log(Level.FINE, () -> String.format("Python: Ran Python script %s via distribution %s in %d ms.", script.getId(), dist.getDist().toDistributionString(), (endTime.get() - startTime.get())));
				}

				// Called for every end state. After an exception mark, the future is completed
				// exceptionally.
				task.completeScriptTaskAsync();

				return null;
			});

			return null;
		};
	}

	@Override
	public Supplier<Callable<Void>> createStopCallback() {

		return terminator::get;
	}

	@Override
	public PythonScriptTask getTask() {
		return task;
	}

}
