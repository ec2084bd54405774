/*
 * Manages a Miniforge environment named after the distribution string by running the Miniforge
 * executable as an external process. isDistributionInstalled requires the environment to appear in
 * the env list under the configured env directory and also to pass validation. Validation is
 * either a directory existence check or a compare against the environment definition YAML. Every
 * command goes through the six-argument runPythonDistributionInstallerCommand, which sets
 * CONDA_ENVS_PATH, waits a number of minutes and treats a non-zero exit code as failure.
 */
package com.lanveto.ai.pel.distribution.installer.archive;

import com.lanveto.ai.pel.distribution.PythonDistribution;
import com.lanveto.ai.pel.miniforge.MiniforgeHandler;
import com.lanveto.ai.pel.python.exception.PythonDistributionInstallationException;
import com.lanveto.ai.pel.python.settings.PythonSDKSettings;
import com.lanveto.ai.pel.python.util.PythonDistributionTools;
import com.lanveto.ai.pel.util.ExternalProcess;
import com.lanveto.ai.pel.util.ExternalProcessBuilder;
import com.lanveto.ai.pel.util.ExternalProcessTools;
import com.solrevex.tools.LogService;
import com.solrevex.tools.TempFileTools;
import com.solrevex.tools.ValidationUtilV2;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;

/**
 * Abstract base class for Miniforge distributions
 */
public abstract class AbstractPythonMiniforgeDistributionInstaller implements PythonDistributionInstaller {
    /**
     * Timeout in minutes for the overloads that take none.
     */
    private static final int DEFAULT_TIMEOUT = 30;

    protected final PythonDistribution dist;
    protected final String envDefinitionYml;

    protected AbstractPythonMiniforgeDistributionInstaller(final PythonDistribution dist, final String envDefinitionYml) {
        // Both fields must be non-null; the YAML is the text compared against the existing
        // environment.
        this.dist = ValidationUtilV2.requireNonNull(dist, "dist");
        this.envDefinitionYml = ValidationUtilV2.requireNonNull(envDefinitionYml, "envDefinitionYml");
    }

    @Override
    public PythonDistribution getDistribution() {
        return dist;
    }

    @Override
    public List<Path> getPythonExecutablePaths() {
        // Reports the Miniforge executable itself as the single path, not an interpreter inside
        // the environment.
        return Collections.singletonList(MiniforgeHandler.INSTANCE.getMiniforgeExecutable());
    }

    @Override
    public boolean isDistributionInstalled() throws PythonDistributionInstallationException {
        // Short-circuits, so validation only runs for an environment that is already listed.
        return isDistributionKnown() && isDistributionValid();
    }

    protected boolean isDistributionKnown() throws PythonDistributionInstallationException {
        final List<String> envList = new ArrayList<>();
        // The latch starts at 2 and is handed to the process builder as the output-stream latch.
        // After the command finishes, the method waits at most one second for the latch to reach
        // zero before reading envList. A timeout or interruption becomes an installation
        // exception.
        final CountDownLatch latch = new CountDownLatch(2);
        // The env list command gets one minute, and a non-zero exit throws before the latch wait.
        runPythonDistributionInstallerCommand(
                envList::add,
                latch,
                "Miniforge (list envs)",
                1,
                false,
                MiniforgeHandler.INSTANCE.getMiniforgeExecutable().toString(), "env", "list");
        try {
            if (!latch.await(1, TimeUnit.SECONDS)) {
                throw new TimeoutException();
            }
        } catch (Exception e) {
            throw new PythonDistributionInstallationException("Failed to verify distribution via Miniforge (step: list envs)", dist, e);
        }

        // Keeps only lines that mention the env directory in relative or absolute form. It takes
        // the text before the first space as the environment name and compares it with the
        // distribution string; for example, a line "name   /envs/name" yields "name".
        return envList.stream().filter(entry -> entry.contains(PythonSDKSettings.getMiniforgeEnvDir().toString()) || entry.contains(PythonSDKSettings.getMiniforgeEnvDir().toAbsolutePath().toString()))
                .map(entry -> entry.substring(0, entry.indexOf(' '))) // cut off path for comparison
                .anyMatch(entry -> entry.equals(dist.toDistributionString()));
    }

    protected boolean isDistributionValid() throws PythonDistributionInstallationException {
        LogService.getRoot().log(Level.INFO, () -> String.format("Verifying if distribution %s is valid", dist.toDistributionString()));
        // With validation disabled, an existing directory named after the distribution under the
        // env directory is enough, and Miniforge is not run.
        if (PythonSDKSettings.isMiniforgeEnvValidationDisabled()) {
            final boolean exists = Files.exists(PythonSDKSettings.getMiniforgeEnvDir().resolve(dist.toDistributionString()));
            if (exists) {
                LogService.getRoot().log(Level.INFO, () -> String.format("Distribution %s is valid (directory does exist [Miniforge env validation disabled])", dist.toDistributionString()));
            } else {
                LogService.getRoot().log(Level.INFO, () -> String.format("Distribution %s is not valid (directory does not exist [Miniforge env validation disabled])", dist.toDistributionString()));
            }
            return exists;
        }

        // The YAML goes to a path derived from the distribution, which is registered for temp
        // cleanup and also deleted in the finally block once compare has run.
        final Path tempEnvYml = PythonDistributionTools.createPythonMiniforgeDistributionDefinitionYmlPath(dist);
        TempFileTools.registerCleanup(tempEnvYml);
        try {
            Files.writeString(tempEnvYml, envDefinitionYml);
            // compare gets one minute, and exit code 0 means the environment matches the
            // definition. Any installation exception, including a timeout or non-zero exit, is
            // read as invalid rather than propagated.
            runPythonDistributionInstallerCommand(
                    "Miniforge (validate env)",
                    1,
                    false,
                    MiniforgeHandler.INSTANCE.getMiniforgeExecutable().toString(),
                    "compare",
                    String.format("--name=%s", dist.toDistributionString()),
                    tempEnvYml.toAbsolutePath().toString());
            LogService.getRoot().log(Level.INFO, () -> String.format("Distribution %s is valid (compare succeeded)", dist.toDistributionString()));
            return true;
        } catch (final PythonDistributionInstallationException e) {
            LogService.getRoot().log(Level.INFO, () -> String.format("Distribution %s is not valid valid (compare failed)", dist.toDistributionString()));
            return false;
        } catch (final IOException e) {
            // The runner wraps all of its failures in installation exceptions, so an IOException
            // here comes from writing the YAML and means the check could not run at all.
            throw new PythonDistributionInstallationException("Failed to verify distribution via Miniforge (step: validate env)", dist, e);
        } finally {
            FileUtils.deleteQuietly(tempEnvYml.toFile());
        }
    }

    protected void removeDistribution() throws PythonDistributionInstallationException {
        LogService.getRoot().log(Level.INFO, () -> String.format("Removing %s distribution", dist.toDistributionString()));
        String logPrefix = "Miniforge (remove env)";
        // Removes the whole environment non-interactively with a ten-minute timeout, logging its
        // output at FINER.
        runPythonDistributionInstallerCommand(
                (s) -> ExternalProcessTools.logShellOutput(logPrefix, Level.FINER, s),
                null,
                logPrefix,
                10,
                false,
                MiniforgeHandler.INSTANCE.getMiniforgeExecutable().toString(),
                "remove",
                String.format("--name=%s", dist.toDistributionString()),
                "--all",
                "--yes");
    }

    protected void runPythonDistributionInstallerCommand(String logPrefix, boolean useShellScript, String... commands) throws PythonDistributionInstallationException {
        runPythonDistributionInstallerCommand(logPrefix, DEFAULT_TIMEOUT, useShellScript, commands);
    }

    protected void runPythonDistributionInstallerCommand(String logPrefix, int timeout, boolean useShellScript, String... commands) throws PythonDistributionInstallationException {
        // Routes standard output to FINER logging and passes no latch.
        runPythonDistributionInstallerCommand(
                (s) -> ExternalProcessTools.logShellOutput(logPrefix, Level.FINER, s),
                null,
                logPrefix,
                timeout,
                useShellScript,
                commands);
    }

    protected void runPythonDistributionInstallerCommand(
            final Consumer<String> outputConsumer,
            final CountDownLatch consumerLatch,
            final String logPrefix,
            final int timeout,
            final boolean useShellScript,
            final String... commands) throws PythonDistributionInstallationException {
        try {
            final Path shellScript;
            // With useShellScript, the commands are written to a script in the Miniforge
            // executable's directory and only the script path is run; the script is deleted when
            // the process future completes.
            if (useShellScript) {
                shellScript = PythonDistributionTools.formatPythonInvocationCommandsAndWriteToShellScript(List.of(commands),
                        MiniforgeHandler.INSTANCE.getMiniforgeExecutable().getParent());
            } else {
                shellScript = null;
            }
            // The working directory is the Miniforge executable's directory, and CONDA_ENVS_PATH
            // points at the absolute env directory, which is where the list and validation checks
            // look for environments. Standard error is always logged at WARNING.
            final ExternalProcess result = ExternalProcessBuilder.newBuilder().workingDir(MiniforgeHandler.INSTANCE.getMiniforgeExecutable().getParent())
                    .addEnv("CONDA_ENVS_PATH", PythonSDKSettings.getMiniforgeEnvDir().toAbsolutePath().toString())
                    .outputConsumer(outputConsumer)
                    .errorConsumer((err) -> ExternalProcessTools.logShellOutput(logPrefix, Level.WARNING, err))
                    .awaitOutputStreamsClosing(consumerLatch)
                    .id(String.format("Installing %s via Miniforge (%s)", dist.toDistributionString(), logPrefix))
                    .command(shellScript != null ? new String[]{shellScript.toAbsolutePath().toString()} : commands)
                    .startProcess();
            if (shellScript != null) {
                result.getProcessFuture().whenComplete((p, t) -> FileUtils.deleteQuietly(shellScript.toFile()));
            }
            // Waits up to timeout minutes for the process; a timeout, interruption or execution
            // failure lands in the generic catch and is wrapped with the log prefix.
            final Process process = result.getProcessFuture().get(timeout, TimeUnit.MINUTES);
            final int exitCode = process.exitValue();
            if (exitCode != 0) {
                throw new PythonDistributionInstallationException(String.format("Failed to install distribution (%s), exitCode: %d", logPrefix, exitCode), dist);
            }
        } catch (PythonDistributionInstallationException e) {
            // Rethrown as is, so the exit-code message is not wrapped a second time by the generic
            // catch.
            throw e;
        } catch (Exception e) {
            throw new PythonDistributionInstallationException(String.format("Failed to install distribution (%s)", logPrefix), dist, e);
        }
    }
}
