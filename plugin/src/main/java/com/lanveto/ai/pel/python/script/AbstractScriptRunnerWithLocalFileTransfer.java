/*
 * Base runner that exchanges script data through a per-run directory on the local disk. The
 * callable returned by prepareRun sets the shared fields and creates a working directory named
 * after the script id, with inputs and outputs subfolders. Subclasses then call setResultOutputs
 * so each expected output lazily opens its file from the outputs folder, and cleanupRun deletes
 * the whole directory. The callable from prepareRun must have run before cleanupRun, which
 * dereferences workingDir.
 */
package com.lanveto.ai.pel.python.script;

import com.lanveto.ai.pel.distribution.PythonDistributionReference;
import com.lanveto.ai.pel.python.exception.PythonScriptRunnerException;
import com.lanveto.ai.pel.python.script.result.ScriptOutput;
import com.lanveto.ai.pel.util.FileTools;
import com.solrevex.tools.LogService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;

abstract class AbstractScriptRunnerWithLocalFileTransfer implements PythonScriptRunner {

	/**
	 * Every run's directory sits under this one temp root. Script ids carry a random UUID, so runs
	 * get separate folders.
	 */
	private static final Path ROOT_WORKING_DIR = FileTools.getTempDirectory();

	protected String scriptId;
	protected Path workingDir;
	protected Path inputsDir;
	protected Path outputsDir;

	AbstractScriptRunnerWithLocalFileTransfer() {}

	@Override
	public Callable<Void> prepareRun(final PythonDistributionReference distRef, final PythonBaseScript script) {
		// The fields are assigned only when the returned callable runs, not when prepareRun is
		// called.
		return () -> {
			scriptId = script.getId();
			// Example: a script id "op_1234…" gives <temp>/op_1234…/inputs and
			// <temp>/op_1234…/outputs.
			workingDir = ROOT_WORKING_DIR.resolve(script.getId());
			inputsDir = workingDir.resolve("inputs");
			outputsDir = workingDir.resolve("outputs");
			try {
				Files.createDirectories(workingDir);
				Files.createDirectories(inputsDir);
				Files.createDirectories(outputsDir);
			} catch (final IOException e) {
				// An IOException from creating any of the three folders is rethrown wrapped, so
				// the run does not start.
				throw new PythonScriptRunnerException("Failed to prepare data exchange directories", e);
			}
			return null;
		};
	}

	@Override
	public synchronized void cleanupRun() {
		final File workingDirFolder = workingDir.toFile();
		if (workingDirFolder.exists()) {
			try {
				// The recursive delete runs inside a privileged block. A failure is logged as a
				// warning with its cause and is not rethrown, so cleanup never fails the caller.
				AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
					FileUtils.deleteDirectory(workingDirFolder);
					return null;
				});
			} catch (final PrivilegedActionException e) {
				LogService.getRoot().log(Level.WARNING, e.getCause(), () -> "Failed to remove working dir for Python script " + scriptId);
			}
		}

	}

	protected void setResultOutputs(final PythonBaseScript script) {
		for (final var expectedOutput : script.getExpectedOutputs()) {
			// Only a supplier is attached here, so the file is opened each time the supplier is
			// invoked, which may be after the script has finished.
			expectedOutput.setOutput(() -> {
				try {
					// Collection outputs are read as a zip through ZipInputStreamProv. Single
					// outputs become a one-stream InputStreamProv. Both read the file named after
					// the output in the outputs folder.
					if (expectedOutput.isCollection()) {
						return new ZipInputStreamProv(Files.newInputStream(workingDir.resolve("outputs").resolve(expectedOutput.getName())));
					} else {
						return new InputStreamProv(Collections.singletonList(Files.newInputStream(workingDir.resolve("outputs").resolve(expectedOutput.getName()))));
					}
				} catch (final IOException e) {
					LogService.getRoot().log(Level.SEVERE, e, () -> String.format("Failed to supply expected output %s", expectedOutput.getName()));
					// A missing or unreadable file is logged as severe and yields null, so
					// consumers of the output must handle a null provider.
					return null;
				}
			}, "file");
		}
	}

}
