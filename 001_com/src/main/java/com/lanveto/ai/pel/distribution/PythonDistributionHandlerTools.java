/*
 * Registers Python distributions with the shared PythonDistributionHandler singleton, either as an
 * override built from a caller-given directory or on behalf of an extension. For an extension,
 * registerDistributionForExtension tries tryMiniforge first and calls tryLocal only when that
 * returns false. Each of those asks an installer whether the distribution is installed, installs
 * it when needed and then registers it with an empty executable list and its own mode. Failures
 * from either path surface as exceptions that registerDistributionForExtension turns into a log
 * entry and a false result. The override path first removes any earlier override, then registers
 * the new one under OVERRIDE_DIST in LOCAL mode.
 */
package com.lanveto.ai.pel.distribution;

import com.lanveto.ai.pel.distribution.installer.archive.PythonDistributionInstaller;
import com.lanveto.ai.pel.distribution.installer.archive.PythonDistributionInstallerFactory;
import com.lanveto.ai.pel.loader.PythonExtension;
import com.lanveto.ai.pel.miniforge.MiniforgeHandler;
import com.lanveto.ai.pel.miniforge.MiniforgeStatus;
import com.lanveto.ai.pel.python.exception.PythonDistributionAlreadyRegisteredException;
import com.lanveto.ai.pel.python.exception.PythonDistributionInstallationException;
import com.lanveto.ai.pel.python.exception.PythonDistributionNotRegisteredException;
import com.lanveto.ai.pel.python.exception.PythonDistributionRegistrationException;
import com.lanveto.ai.pel.python.settings.PythonSDKSettings;
import com.lanveto.ai.pel.python.util.PythonDistributionTools;
import com.solrevex.tools.LogService;
import com.solrevex.tools.SecurityTools;
import com.solrevex.tools.ValidationUtilV2;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

/**
 * An enum with no constants, so it cannot be instantiated and serves only as a holder for static
 * methods.
 */
public enum PythonDistributionHandlerTools {
    ;

    /**
     * Sets up an override Python distribution located in the given directory. Any previously registered override is
     * unregistered first.
     *
     * @param distBaseExecDir the base directory the default executable paths are resolved against
     * @throws PythonDistributionRegistrationException
     *         If registration fails
     */
    public static void registerPythonDistributionOverride(final Path distBaseExecDir) throws PythonDistributionRegistrationException {
        // The permission check runs before anything else, so when it throws, no paths are built
        // and the existing override is left untouched.
        SecurityTools.requireInternalPermission();
        ValidationUtilV2.requireNonNull(distBaseExecDir, "distBaseDir");
        final List<Path> absolutePythonExecutablePaths = new ArrayList<>();
        // Each default relative executable path is resolved against the given directory and made
        // absolute; for example, a relative path bin/python under /opt/py becomes
        // /opt/py/bin/python.
        for (final Path defaultExecutableRelativePath : PythonDistributionTools.getDefaultExecutableRelativePaths()) {
            absolutePythonExecutablePaths.add(distBaseExecDir.resolve(defaultExecutableRelativePath).toAbsolutePath());
        }

        // Unregistering first lets this method replace an existing override; when none exists, the
        // resulting exception is only logged, so a first registration proceeds normally.
        try {
            unregisterPythonDistributionOverride();
        } catch (final PythonDistributionNotRegisteredException e) {
            LogService.getRoot().log(Level.INFO, "PYTHON DISTRIBUTION OVERRIDE WAS NOT SET BEFORE");
        }

        // Unlike the extension paths, the override is registered with explicit absolute executable
        // paths.
        PythonDistributionHandler.INSTANCE.registerDistribution(
                PythonDistributionTools.OVERRIDE_DIST,
                absolutePythonExecutablePaths,
                PythonDistributionMode.LOCAL);
    }

    /**
     * Removes the Python distribution override set up by {@link #registerPythonDistributionOverride(Path)}.
     *
     * @throws PythonDistributionNotRegisteredException
     *         If there is no override active
     */
    public static void unregisterPythonDistributionOverride() throws PythonDistributionNotRegisteredException {
        PythonDistributionHandler.INSTANCE.unregisterDistribution(PythonDistributionTools.OVERRIDE_DIST);
    }

    /**
     * Registers the Python distribution that Python Extension requires if it is not already present.
     *
     * @param pyExt the Python extension
     * @return {@code true} if the distribution was registered successfully.
     *         {@code false} if the distribution was not registered successfully.
     * @throws PythonDistributionAlreadyRegisteredException
     *         if the distribution is already registered
     */
    static boolean registerDistributionForExtension(final PythonExtension pyExt) throws PythonDistributionAlreadyRegisteredException {
        final PythonDistribution pyDist = pyExt.getPythonDist();
        // A distribution already known to the handler is rejected with an exception before any
        // installer runs; an already-registered exception raised inside the try block is instead
        // logged and reported as false.
        if (PythonDistributionHandler.INSTANCE.isDistributionRegistered(pyDist)) {
            throw new PythonDistributionAlreadyRegisteredException(pyDist);
        }
        try {
            // Miniforge takes precedence; the local archive or directory is tried only if
            // Miniforge was skipped or found no usable offline installer.
            boolean success = tryMiniforge(pyExt);

            if (!success) {
                success = tryLocal(pyExt);
            }

            // Thrown here so that the case where no mode worked shares the warning and the false
            // result of the registration catch below.
            if (!success) {
                throw new PythonDistributionRegistrationException("No valid distribution found for any distribution mode", pyDist);
            }

            LogService.getRoot().log(Level.FINE, () -> String.format("Python distribution for Python extension %s [%s] registered.",
                    pyExt.getName(), pyExt.getVersion().getShortLongVersion()));
        } catch (final PythonDistributionAlreadyRegisteredException e) {
            LogService.getRoot().log(Level.FINE,
                    () -> String.format("Python distribution %s requested by Python extension %s, already registered, skipping.",
                            pyDist.toDistributionString(), pyExt.getName()));
            return false;
        } catch (final PythonDistributionRegistrationException e) {
            LogService.getRoot().log(Level.WARNING, e, () -> String.format(
                    "Python distribution %s requested by Python extension %s: could not verify it, operators will not work.",
                    pyDist.toDistributionString(), pyExt.getName()));
            return false;
        } catch (final PythonDistributionInstallationException e) {
            LogService.getRoot().log(Level.WARNING, e, () -> String.format("Python distribution %s requested by Python extension %s: could not install it, operators will not work.",
                    pyDist.toDistributionString(), pyExt.getName()));
            return false;
        }

        return true;
    }

    /**
     * Uses Miniforge only when it is enabled in settings, reports READY and the extension supplies
     * an environment definition; otherwise it returns false without side effects so that tryLocal
     * can run. When the environment is already installed, installation is skipped and the
     * distribution is registered directly.
     */
    private static boolean tryMiniforge(PythonExtension pyExt) throws PythonDistributionRegistrationException, PythonDistributionInstallationException {
        if (PythonSDKSettings.isMiniforgeEnabled() && MiniforgeHandler.INSTANCE.getStatus() == MiniforgeStatus.READY && pyExt.getEnvDefinitionYml() != null) {
            final PythonDistributionInstaller installer;
            // Online installs pass the extension's pip requirements and false as the final flag;
            // air-gapped installs pass no requirements and true.
            if (!PythonSDKSettings.isAirGapped()) {
                LogService.getRoot().log(Level.INFO, () -> String.format(
                        "Python distribution for extension %s is handled by Miniforge (online mode)", pyExt.getName()));
                installer = PythonDistributionInstallerFactory.INSTANCE.createPythonMiniforgeDistributionInstaller(
                        pyExt.getPythonDist(), pyExt.getEnvDefinitionYml(), pyExt.getPipRequirementsTxt(), false);
            } else {
                LogService.getRoot().log(Level.INFO, () -> String.format(
                        "Python distribution for extension %s is handled by Miniforge (air-gapped mode)", pyExt.getName()));
                installer = PythonDistributionInstallerFactory.INSTANCE.createPythonMiniforgeDistributionInstaller(pyExt.getPythonDist(), pyExt.getEnvDefinitionYml(), null, true);
            }

            if (!installer.isDistributionInstalled()) {
                // In air-gapped mode a missing offline installer archive is not treated as an
                // error: the method warns and returns false so the local path gets its turn
                // instead of the whole registration failing.
                if (PythonSDKSettings.isAirGapped() && !PythonDistributionTools.doesOfflineMiniforgeDistributionInstallerArchiveExist(pyExt.getPythonDist())) {
                    LogService.getRoot().log(Level.WARNING, () -> String.format(
                            "Offline Miniforge distribution installation failed for extension %s: %s does not exist",
                            pyExt.getName(),
                            PythonDistributionTools.createPythonMiniforgeDistributionOfflineInstallerArchiveName(pyExt.getPythonDist(), true)));
                    return false;
                } else {
                    installer.installDistribution();
                }
            }

            // Registered in MINIFORGE mode with an empty executable list, whether the environment
            // was just installed or already present.
            PythonDistributionHandler.INSTANCE.registerDistribution(
                    pyExt.getPythonDist(),
                    Collections.emptyList(),
                    PythonDistributionMode.MINIFORGE);
            return true;
        }

        return false;
    }

    private static boolean tryLocal(PythonExtension pyExt) throws PythonDistributionInstallationException, PythonDistributionRegistrationException {
        // The local root directory is also the extraction target, so an archive, when present, is
        // unpacked into the directory checked by the second branch.
        final Path distPath = PythonDistributionTools.resolveDistributionRootDir(pyExt.getPythonDist(), PythonDistributionMode.LOCAL);
        final PythonDistributionInstaller installer = PythonDistributionInstallerFactory.INSTANCE.createPythonLocalDistributionExtractor(pyExt.getPythonDist(), distPath, null);
        // There are three cases. If an archive exists and is not yet installed, it is extracted.
        // If the root directory is missing or is not a directory, false is returned. Otherwise the
        // existing directory is used as is. For example, an archive whose installation already
        // verifies falls through to the disk branch.
        if (PythonDistributionTools.doesDistributionArchiveExist(pyExt.getPythonDist()) && !installer.isDistributionInstalled()) {
            LogService.getRoot().log(Level.INFO, () -> String.format("Python distribution for extension %s is handled via archive", pyExt.getName()));
            installer.installDistribution();
        } else if (!Files.exists(distPath) || !Files.isDirectory(distPath)) {
            return false;
        } else {
            LogService.getRoot().log(Level.INFO, () -> String.format("Python distribution for extension %s is handled via disk", pyExt.getName()));
        }


        PythonDistributionHandler.INSTANCE.registerDistribution(
                pyExt.getPythonDist(),
                Collections.emptyList(),
                PythonDistributionMode.LOCAL);
        return true;
    }
}
