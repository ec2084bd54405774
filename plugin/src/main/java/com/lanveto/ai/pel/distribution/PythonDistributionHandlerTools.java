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
import com.lanveto.ai.pel.util.PythonVersionNumber;
import com.solrevex.tools.LogService;
import com.solrevex.tools.SecurityTools;
import com.solrevex.tools.ValidationUtilV2;
import com.solrevex.tools.container.Pair;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

/**
 * Python Distribution related tools. Used for the override distribution, plugin loading and plugin compatibility-related:
 * <ul>
 *     <li>Checking extension environment for outdated packages.</li>
 *     <li>Checking whether Miniforge is available.</li>
 *     <li>Checking whether offline Python distribution archive is available. If so registering and installing it, if supported.</li>
 * </ul>
 */
public enum PythonDistributionHandlerTools {

	/**
	 * An enum with no constants cannot be instantiated, so this type serves only as a holder for
	 * static helpers.
	 */
	;
	/** Minimum required {@code altair-aitools-runtime} version. */
	public static final PythonVersionNumber REQUIRED_ALTAIR_DEVKIT_MIN_VERSION = new PythonVersionNumber("1.2rc1");
	/** Minimum required {@code solrevex-ai-runtime} version. */
	public static final PythonVersionNumber REQUIRED_SOLREVEX_AI_RUNTIME_MIN_VERSION = new PythonVersionNumber("2.0");

	/**
	 * Registers the override Python distribution using the default executable paths
	 * resolved against the {@code distBaseExecDir} directory. Any previously registered
	 * override distribution is unregistered first.
	 *
	 * @param distBaseExecDir
	 * 		The base directory of a Python distribution.
	 * @throws PythonDistributionRegistrationException
	 * 		If registration fails.
	 */
	public static void registerPythonDistributionOverride(Path distBaseExecDir) throws PythonDistributionRegistrationException {
		// The permission check runs before the argument check and before any registry state is
		// touched.
		SecurityTools.requireInternalPermission();
		ValidationUtilV2.requireNonNull(distBaseExecDir, "distBaseDir");
		// All executable paths are resolved before the old override is removed. If resolving
		// fails, the previous override stays registered.
		List<Path> absolutePythonExecutablePaths = new ArrayList<>();
		for (var defaultExecutableRelativePath : PythonDistributionTools.getDefaultExecutableRelativePaths()) {
			absolutePythonExecutablePaths.add(distBaseExecDir.resolve(defaultExecutableRelativePath).toAbsolutePath());
		}
		try {
			// The old override is removed so the new registration does not meet an existing one. A
			// missing override is only logged and is not an error.
			unregisterPythonDistributionOverride();
		} catch (PythonDistributionNotRegisteredException e) {
			LogService.getRoot().log(Level.INFO, "PYTHON DISTRIBUTION OVERRIDE WAS NOT SET BEFORE");
		}
		// If this registration throws, the previous override has already been removed, so no
		// override remains.
		PythonDistributionHandler.INSTANCE.registerDistribution(PythonDistributionTools.OVERRIDE_DIST,
				absolutePythonExecutablePaths,
				PythonDistributionMode.LOCAL);
	}

	/**
	 * Retrieve a String representing the outdated packages and their versions.
	 * Returns {@code -} if given map is empty.
	 * @param outdatedPackages
	 * 		Map containing a package name as a key and a pair containing the old version and the newest version.
	 * @return String that can be logged/shown to the user.
	 */
	public static String getOutdatedPackagesAsString(Map<String, Pair<PythonVersionNumber, PythonVersionNumber>> outdatedPackages) {
		// Entries are joined in the map's iteration order. For example, {a: (1.0, 2.0), b: (null,
		// 2.0), c: (1.0, null)} gives "a: [1.0] ⇒ [2.0], b: [-] ⇒ [2.0], c: deprecated package".
		final StringJoiner packJoiner = new StringJoiner(", ");
		outdatedPackages.forEach((pyPackage, versions) -> {
			// A null target version marks a deprecated package that has no replacement version. A
			// null current version is shown as "-".
			if (versions.getSecond() == null) {
				packJoiner.add(String.format("%s: deprecated package", pyPackage));
			} else {
				packJoiner.add(String.format("%s: [%s] \u21D2 [%s]", pyPackage,
						Optional.ofNullable(versions.getFirst()).map(PythonVersionNumber::getVersionString).orElse("-"), versions.getSecond().getVersionString()));
			}
		});
		// The joiner has no empty value set, so an empty map produces "" here and is mapped to
		// "-".
		return !packJoiner.toString().isEmpty() ? packJoiner.toString() : "-";
	}

	/**
	 * Unregisters the currently configured override distribution.
	 *
	 * @throws PythonDistributionNotRegisteredException
	 * 		If the {@code OVERRIDE_DIST} {@link PythonDistribution} is not registered.
	 */
	public static void unregisterPythonDistributionOverride() throws PythonDistributionNotRegisteredException {
		// The permission is checked before the handler is asked to unregister.
		SecurityTools.requireInternalPermission();
		PythonDistributionHandler.INSTANCE.unregisterDistribution(PythonDistributionTools.OVERRIDE_DIST);
	}

	//
	// UTILITY METHODS - GROUPING: PLUGIN LOADING AND PLUGIN COMPATIBILITY
	//

	/**
	 * Registers the {@link com.lanveto.ai.pel.distribution.PythonDistribution} of the Python extension, using the cloud mode
	 * when running on cloud, otherwise trying the Miniforge mode and then the local mode.
	 * @param pyExt
	 * 		The python extension to register the distribution for.
	 * @param forceReinstallDistribution
	 *        If dist exists, delete and reinstall then
	 * @return {@code true} if the distribution was registered; {@code false} otherwise.
	 * @throws PythonDistributionAlreadyRegisteredException
	 *        Registration failed, {@link PythonDistribution} already registered.
	 */
	static boolean registerDistributionForExtension(final PythonExtension pyExt, boolean forceReinstallDistribution) throws PythonDistributionAlreadyRegisteredException {
		// are we deprecated?
		PythonVersionNumber devkitAltairVersion = pyExt.getEnvDefinitionYml() == null ? null : PythonDistributionTools.getPythonPackageVersionFromYml(pyExt.getEnvDefinitionYml(), "altair-aitools-runtime");
		// A deprecated dependency only warns at this point; tryMiniforge decides whether loading
		// is blocked.
		if (devkitAltairVersion != null) {
			LogService.getRoot().log(Level.WARNING, () -> "Python extension %s still depends on deprecated package '%s'! This is no longer maintained and is superseded by '%s'! Please upgrade the extension to a newer version to ensure it works properly.".formatted(pyExt.getName(), "altair-aitools-runtime", "solrevex-ai-runtime"));
		}
		final PythonDistribution pyDist = pyExt.getPythonDist();
		// This check is outside the try, so the caller receives this exception. The same exception
		// thrown during registration below is caught and turned into false.
		if (PythonDistributionHandler.INSTANCE.isDistributionRegistered(pyDist)) {
			throw new PythonDistributionAlreadyRegisteredException(pyDist, PythonDistributionHandler.INSTANCE.getDistributionReference(pyDist));
		}
		try {
			boolean success;
			// On cloud, Miniforge and local modes are never tried.
			if (PythonSDKSettings.isOnCloud()) {
				success = registerCloudDistribution(pyExt);
				LogService.getRoot().log(Level.FINE, () -> "cloud distribution registration successful");
			} else {
				// Local mode is tried only when Miniforge returns false. An exception from
				// Miniforge skips local mode entirely.
				success = tryMiniforge(pyExt, forceReinstallDistribution);
				if (!success) {
					success = tryLocal(pyExt, forceReinstallDistribution);
				}
			}
			//Failed and did not throw?
			if (!success) {
				// This is thrown inside the try, so the catch below logs it and the method returns
				// false.
				throw new PythonDistributionRegistrationException("No valid distribution found for any distribution mode", pyDist);
			}
			LogService.getRoot().log(Level.FINE, () -> String.format("Python distribution for Python extension %s [%s] registered.", pyExt.getName(), pyExt.getVersion().getShortLongVersion()));
			return true;
		} catch (PythonDistributionAlreadyRegisteredException e) {
			// already registered, skip
			LogService.getRoot().log(Level.FINE, () -> String.format("Python distribution %s requested by Python extension %s, already registered, skipping.", pyDist.toDistributionString(), pyExt.getName()));
			return false;
		} catch (PythonDistributionRegistrationException e) {
			LogService.getRoot().log(Level.WARNING, e, () -> String.format("Python distribution %s requested by Python extension %s: could not verify it, operators will not work. Reason: %s", pyDist.toDistributionString(), pyExt.getName(), e.getMessage()));
			return false;
		} catch (PythonDistributionInstallationException e) {
			LogService.getRoot().log(Level.WARNING, e, () -> String.format("Python distribution %s requested by Python extension %s: could not install it, operators will not work. Reason: %s", pyDist.toDistributionString(), pyExt.getName(), e.getMessage()));
			return false;
		}
	}

	/**
	 * Tries to handle the extension using the Miniforge mode.
	 * @param pyExt
	 * 		The python extension to deal with.
	 * @param forceReinstallDistribution
	 *        If dist exists, delete and reinstall then
	 * @return {@code true} when handled; {@code false} otherwise.
	 */
	private static boolean tryMiniforge(PythonExtension pyExt, boolean forceReinstallDistribution) throws PythonDistributionRegistrationException, PythonDistributionInstallationException {
		// This returns false instead of throwing, so the caller can still fall back to local mode.
		if (!PythonSDKSettings.isMiniforgeEnabled() || MiniforgeHandler.INSTANCE.getStatus() != MiniforgeStatus.READY || pyExt.getEnvDefinitionYml() == null) {
			// miniforge not enabled, not ready, or no environment yml
			return false;
		}
		// The lambda below must replace the yml text, and captured locals must be effectively
		// final, hence the reference holder.
		final AtomicReference<String> envYmlRef = new AtomicReference<>(pyExt.getEnvDefinitionYml());
		// deprecated version?
		PythonVersionNumber devkitAltairVersion = PythonDistributionTools.getPythonPackageVersionFromYml(envYmlRef.get(), "altair-aitools-runtime");
		// new version?
		PythonVersionNumber devkitSolrevexVersion = PythonDistributionTools.getPythonPackageVersionFromYml(envYmlRef.get(), "solrevex-ai-runtime");
		// no 'solrevex-ai-runtime' version? cannot load because we are using miniforge
		if (devkitAltairVersion == null && devkitSolrevexVersion == null) {
			// the required dependency was not present, cannot continue without it
			PythonDistributionHandler.INSTANCE.setOutdatedPackages(pyExt.getPythonDist(), Map.of("solrevex-ai-runtime", new Pair<>(null, REQUIRED_SOLREVEX_AI_RUNTIME_MIN_VERSION)));
			// The missing dependency is recorded with no current version before throwing, so it is
			// reported as "solrevex-ai-runtime: [-] ⇒ [2.0]".
			throw new PythonDistributionRegistrationException("Python extension %s does not have the mandatory '%s' dependency, cannot load it! Please upgrade the extension to a newer version.".formatted(pyExt.getName(), "solrevex-ai-runtime"), pyExt.getPythonDist());
		}
		// Only 'altair-aitools-runtime' is ever added here. The 'solrevex-ai-runtime' version is
		// not compared against its minimum.
		final Map<String, Pair<PythonVersionNumber, PythonVersionNumber>> outdatedPackages = new HashMap<>();
		PythonDistributionInstaller installer;
		if (!PythonSDKSettings.isAirGapped()) {
			// Using miniforge in 'online' mode
			LogService.getRoot().log(Level.INFO, () -> String.format("Python distribution for extension %s is handled by Miniforge (online mode)", pyExt.getName()));
			if (devkitAltairVersion != null) {
				// if we have the deprecated dependency we only check for the version of this package, no need to check version of the 'solrevex-ai-runtime' package
				if (!devkitAltairVersion.isAtLeast(REQUIRED_ALTAIR_DEVKIT_MIN_VERSION)) {
					// add the current & required versions to the outdated packages map
					outdatedPackages.put("altair-aitools-runtime", new Pair<>(devkitAltairVersion, REQUIRED_ALTAIR_DEVKIT_MIN_VERSION));
				} else {
					// no update available, but we still need to inform the PEL that we use a deprecated package
					outdatedPackages.put("altair-aitools-runtime", new Pair<>(devkitAltairVersion, null));
				}
			}
			// In online mode, the map is non-empty whenever the deprecated package is present,
			// even when its version is adequate. In that case, the second value passed as the new
			// version is null.
			if (!outdatedPackages.isEmpty()) {
				// dependencies are outdated
				PythonDistributionHandler.INSTANCE.setOutdatedPackages(pyExt.getPythonDist(), outdatedPackages);
				// update outdated packages in the env yml
				outdatedPackages.forEach((packageName, pair) -> envYmlRef.set(PythonDistributionTools.replacePythonPackageVersionInYml(pyExt, envYmlRef.get(), packageName, pair.getSecond())));
			}
			// The installer receives the possibly rewritten yml and the pip requirements. The last
			// argument marks this as not air-gapped.
			installer = PythonDistributionInstallerFactory.INSTANCE.createPythonMiniforgeDistributionInstaller(pyExt.getPythonDist(), envYmlRef.get(), pyExt.getPipRequirementsTxt(), false);
		} else {
			// Using miniforge in 'air-gapped' mode
			if (devkitAltairVersion != null && !devkitAltairVersion.isAtLeast(REQUIRED_ALTAIR_DEVKIT_MIN_VERSION)) {
				// add the dependency to the outdated package information
				outdatedPackages.put("altair-aitools-runtime", new Pair<>(devkitAltairVersion, REQUIRED_ALTAIR_DEVKIT_MIN_VERSION));
			}
			// In air-gapped mode, only a below-minimum deprecated version blocks loading. An
			// adequate deprecated version passes without any outdated entry.
			if (!outdatedPackages.isEmpty()) {
				// block loading the extension as we cannot install updates
				PythonDistributionHandler.INSTANCE.setOutdatedPackages(pyExt.getPythonDist(), outdatedPackages);
				throw new PythonDistributionRegistrationException("Python extension %s uses '%s' version %s, but version %s is required, cannot load it in air-gapped mode! Upgrade the extension to a newer version.".formatted(pyExt.getName(), "altair-aitools-runtime", devkitAltairVersion.getVersionString(), REQUIRED_ALTAIR_DEVKIT_MIN_VERSION.getVersionString()), pyExt.getPythonDist());
			}
			LogService.getRoot().log(Level.INFO, () -> String.format("Python distribution for extension %s is handled by Miniforge (air-gapped mode)", pyExt.getName()));
			// In air-gapped mode, the unmodified yml and no pip requirements are used, since
			// nothing can be fetched.
			installer = PythonDistributionInstallerFactory.INSTANCE.createPythonMiniforgeDistributionInstaller(pyExt.getPythonDist(), pyExt.getEnvDefinitionYml(), null, true);
		}
		// An installed distribution is reused unless a reinstall is forced.
		if (forceReinstallDistribution || !installer.isDistributionInstalled()) {
			// The archive check happens only when an install is needed, so an already installed
			// distribution registers in air-gapped mode without it. Returning false lets local
			// mode be tried next.
			if (PythonSDKSettings.isAirGapped() && !PythonDistributionTools.doesOfflineMiniforgeDistributionInstallerArchiveExist(pyExt.getPythonDist())) {
				// air-gapped and there is no offline Miniforge Installer Archive for that particular distribution
				LogService.getRoot().log(Level.WARNING, () -> String.format("Offline Miniforge distribution installation failed for extension %s: %s does not exist", pyExt.getName(), PythonDistributionTools.createPythonMiniforgeDistributionOfflineInstallerArchiveName(pyExt.getPythonDist(), true)));
				return false;
			}
			installer.installDistribution();
		}
		// if this is successful, continue with registering it
		PythonDistributionHandler.INSTANCE.registerDistribution(pyExt.getPythonDist(), Collections.emptyList(), PythonDistributionMode.MINIFORGE);
		return true;
	}

	/**
	 * Tries to handle the extension using the local mode.
	 * @param pyExt
	 * 		THe python extension to deal with.
	 * @param forceReinstallDistribution
	 *        If dist exists, delete and reinstall then
	 * @return {@code true} when handled; {@code false} otherwise.
	 */
	private static boolean tryLocal(PythonExtension pyExt, boolean forceReinstallDistribution) throws PythonDistributionInstallationException, PythonDistributionRegistrationException {
		final Path distPath = PythonDistributionTools.resolveDistributionRootDir(pyExt.getPythonDist(), PythonDistributionMode.LOCAL);
		final PythonDistributionInstaller installer = PythonDistributionInstallerFactory.INSTANCE.createPythonLocalDistributionExtractor(pyExt.getPythonDist(), distPath, null);

		// archive exists
		if (PythonDistributionTools.doesDistributionArchiveExist(pyExt.getPythonDist()) && (forceReinstallDistribution || !installer.isDistributionInstalled())) {
			LogService.getRoot().log(Level.INFO, () -> String.format("Python distribution for extension %s is handled via archive", pyExt.getName()));
			installer.installDistribution();
			// if this is successful, continue with registering it
		} else if (Files.exists(distPath) && Files.isDirectory(distPath)) {
			LogService.getRoot().log(Level.INFO, () -> String.format("Python distribution for extension %s is handled via disk", pyExt.getName()));
		} else {
			// A false result makes the caller throw "No valid distribution found".
			return false;
		}
		PythonDistributionHandler.INSTANCE.registerDistribution(pyExt.getPythonDist(), Collections.emptyList(), PythonDistributionMode.LOCAL);
		return true;
	}

	/**
	 * Handles the extension using the cloud mode.
	 * @param pyExt
	 * 		THe python extension to deal with.
	 * @return {@code true} always.
	 */
	private static boolean registerCloudDistribution(PythonExtension pyExt) throws PythonDistributionRegistrationException {
		LogService.getRoot().log(Level.INFO, () -> String.format("Python distribution for extension %s is handled via cloud", pyExt.getName()));
		// Cloud mode installs nothing. Failure surfaces only as an exception, so the return value
		// is always true.
		PythonDistributionHandler.INSTANCE.registerDistribution(pyExt.getPythonDist(), Collections.emptyList(), PythonDistributionMode.CLOUD);
		return true;
	}
}
