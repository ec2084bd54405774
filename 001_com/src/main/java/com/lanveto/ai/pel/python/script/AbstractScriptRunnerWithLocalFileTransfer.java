/*
 * Gives file-based script runners a per-script working directory under the shared temp root, with
 * inputs and outputs subfolders. The callable returned by prepareRun sets the directory fields and
 * creates the folders. Subclasses then run the script and call setResultOutputs to point each
 * expected output at its file, and cleanupRun deletes the whole tree afterwards. The path fields
 * are instance state set only when that callable runs, so cleanupRun and the output suppliers
 * depend on it having run first.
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
import java.util.concurrent.Callable;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;

/**
 * This implementation of {@link PythonScriptRunner} is used for all script execution that communicates via files on the local file system.
 */
abstract class AbstractScriptRunnerWithLocalFileTransfer implements PythonScriptRunner {

    /**
     * Shared parent for all runs; each script gets its own subfolder named by its ID, which
     * contains a random UUID, so concurrent runs get distinct folders.
     */
    private static final Path ROOT_WORKING_DIR = FileTools.getTempDirectory();

    protected String scriptId;
    protected Path workingDir;
    protected Path inputsDir;
    protected Path outputsDir;

    @Override
    public Callable<Void> prepareRun(PythonDistributionReference distRef, PythonBaseScript script) {
        // Nothing is set or created until the returned callable is called, so the caller decides
        // when directory setup happens.
        return () -> {
            this.scriptId = script.getId();

            this.workingDir = ROOT_WORKING_DIR.resolve(script.getId());
            this.inputsDir = workingDir.resolve("inputs");
            this.outputsDir = workingDir.resolve("outputs");

            // createDirectories also creates missing parents and does not fail on an existing
            // folder; an IOException is rethrown as a PythonScriptRunnerException for the
            // callable's caller.
            try {
                Files.createDirectories(workingDir);
                Files.createDirectories(inputsDir);
                Files.createDirectories(outputsDir);
            } catch (IOException e) {
                throw new PythonScriptRunnerException("Failed to prepare data exchange directories", e);
            }

            return null;
        };
    }

    @Override
    public synchronized void cleanupRun() {
        // workingDir stays null until the prepare callable has run, so cleanup must come after it.
        File workingDirFolder = workingDir.toFile();
        if (workingDirFolder.exists()) {
            try {
                // An IOException from deleting is wrapped in PrivilegedActionException, then
                // logged as a warning with its cause and not rethrown, so a failed delete does not
                // abort the caller.
                AccessController.doPrivileged((PrivilegedExceptionAction<Void>) () -> {
                    FileUtils.deleteDirectory(workingDirFolder);
                    return null;
                });
            } catch (PrivilegedActionException e) {
                LogService.getRoot().log(Level.WARNING, e.getCause(),
                        () -> "Failed to remove working dir for Python script " + scriptId);
            }
        }
    }

    protected void setResultOutputs(PythonBaseScript script) {
        // sets the output streams of the output objects to reflect the result of the executed command
        for (ScriptOutput expectedOutput : script.getExpectedOutputs()) {
            // Each output gets a lazy supplier that opens outputs/<name> only when read, so the
            // file must exist by then; if opening fails the error is logged and the supplier
            // returns null instead of throwing.
            expectedOutput.setOutput(() -> {
                try {
                    return Files.newInputStream(workingDir.resolve("outputs").resolve(expectedOutput.getName()));
                } catch (IOException e) {
                    LogService.getRoot().log(Level.SEVERE, e, () -> String
                            .format("Failed to supply expected output %s", expectedOutput.getName()));
                    return null;
                }
            });
        }
    }
}
