package com.lanveto.ai.pel.python.util;

import com.lanveto.ai.pel.distribution.DistributionCapability;
import com.lanveto.ai.pel.distribution.PythonDistribution;
import com.lanveto.ai.pel.distribution.PythonDistributionHandler;
import com.lanveto.ai.pel.distribution.PythonDistributionMode;
import com.lanveto.ai.pel.distribution.PythonDistributionReference;
import com.lanveto.ai.pel.distribution.PythonDistributionStatus;
import com.lanveto.ai.pel.distribution.installer.archive.ArchiveExtractor;
import com.lanveto.ai.pel.distribution.installer.archive.ArchiveFormat;
import com.lanveto.ai.pel.distribution.installer.archive.ArchiveVerifier;
import com.lanveto.ai.pel.loader.PythonExtension;
import com.lanveto.ai.pel.miniforge.MiniforgeHandler;
import com.lanveto.ai.pel.python.bridge.CommunicationMode;
import com.lanveto.ai.pel.python.bridge.DataExchangeMode;
import com.lanveto.ai.pel.python.settings.PythonSDKSettings;
import com.lanveto.ai.pel.util.FileTools;
import com.lanveto.ai.pel.util.OSTools;
import com.lanveto.ai.pel.util.PythonVersionNumber;
import com.solrevex.tools.LogService;
import com.solrevex.tools.SystemInfoUtilities;
import com.solrevex.tools.ValidationUtilV2;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Utility tools for Python distribution operations.
 */
public enum PythonDistributionTools {
	/**
	 * Enum without constants so the class can't be instantiated; it only holds static helpers.
	 */
	;

	/** Name of the altair-aitools-runtime package. */
	public static final String ALTAIR_AITOOLS_RUNTIME_PACKAGE = "altair-aitools-runtime";

	/** Name of the solrevex-ai-runtime package. */
	public static final String SOLREVEX_AITOOLS_RUNTIME_PACKAGE = "solrevex-ai-runtime";

	/** Representation for the global Python distribution override. */
	public static final PythonDistribution OVERRIDE_DIST = new PythonDistribution("OVERRIDE", null);

	private static final List<Path> DEFAULT_EXECUTABLE_NAMES_WINDOWS = List.of(
			Paths.get("python.exe"),
			Paths.get("python3.exe"),
			Paths.get("py.exe")
	);
	private static final List<Path> DEFAULT_EXECUTABLE_NAMES_UNIX = List.of(
			Paths.get("bin/python"),
			Paths.get("bin/python3")
	);
	private static final String VERSION_LATEST = "latest";

	/**
	 * Map of already seen package names and their replacement patterns.
	 */
	private static final Map<String, Pattern> PACKAGE_REPLACEMENT_PATTERN_MAP = Collections.synchronizedMap(new HashMap<>());


	/**
	 * Creates a suitable local Python distribution archive name for the given distribution
	 *
	 * @param distribution
	 * 		the distribution
	 * @return the archive name
	 */
	public static String createPythonLocalDistributionArchiveName(PythonDistribution distribution) {
		String platform;
		// Every operating system other than Windows and macOS is named "linux".
		switch (OSTools.getOperatingSystem()) {
			case WINDOWS -> platform = "windows";
			case OSX -> platform = "macos";
			default -> platform = "linux";
		}
		String version = distribution.getVersion();
		// A missing or empty version maps to "latest" in all four name builders, so archive,
		// installer, yml and requirements names stay consistent for the same distribution.
		if (version == null || version.isEmpty()) {
			version = VERSION_LATEST;
		}
		// Example: key "abc", empty version, on macOS gives "pydist-abc-latest-macos". The format
		// suffix is appended by the callers.
		return String.format("pydist-%s-%s-%s", distribution.getKey(), version, platform);
	}

	/**
	 * Creates a suitable local Miniforge custom distribution zipped offline installer name.
	 *
	 * @param distribution
	 * 		the distribution
	 * @param suffix
	 * 		on {@code true}, adds the archive suffix
	 * @return the archive name
	 */
	public static String createPythonMiniforgeDistributionOfflineInstallerArchiveName(PythonDistribution distribution, boolean suffix) {
		String version = distribution.getVersion();
		if (version == null || version.isEmpty()) {
			version = VERSION_LATEST;
		}
		// Example: key "abc", version "1.0", suffix true gives "pydist-abc-1.0-installer.zip".
		// There is no platform part, unlike the local archive name.
		String filename = String.format("pydist-%s-%s-installer", distribution.getKey(), version);
		if (suffix) {
			filename += ".zip";
		}
		return filename;
	}

	/**
	 * Creates an internal environment yml path for the given distribution
	 *
	 * @param distribution
	 * 		the distribution
	 * @return the path
	 */
	public static Path createPythonMiniforgeDistributionDefinitionYmlPath(PythonDistribution distribution) {
		String version = distribution.getVersion();
		if (version == null || version.isEmpty()) {
			version = VERSION_LATEST;
		}
		// Lives in the shared temp directory, so two distributions with the same key and version
		// resolve to the same file.
		return FileTools.getTempDirectory().resolve(String.format("pydist-%s-%s.yml", distribution.getKey(), version)).toAbsolutePath();
	}

	/**
	 * Creates an internal pip requirements file path for the given distribution
	 *
	 * @param distribution
	 * 		the distribution
	 * @return the path
	 */
	public static Path createPythonMiniforgeDistributionPipRequirementsPath(PythonDistribution distribution) {
		String version = distribution.getVersion();
		if (version == null || version.isEmpty()) {
			version = VERSION_LATEST;
		}
		return FileTools.getTempDirectory().resolve(String.format("pydist-%s-%s-requirements.txt", distribution.getKey(), version)).toAbsolutePath();
	}

	/**
	 * Extracts a package version from an environment yml.
	 *
	 * @param envYml
	 * 		the yml
	 * @param packageName
	 * 		the package name
	 * @return the version number or {@code null}
	 */
	public static PythonVersionNumber getPythonPackageVersionFromYml(String envYml, String packageName) {
		ValidationUtilV2.requireNonEmptyString(envYml, "envYml");
		ValidationUtilV2.requireNonEmptyString(packageName, "packageName");

		// Find the package version
		// (groups for: 1st-version)
		Pattern pattern = PACKAGE_REPLACEMENT_PATTERN_MAP.computeIfAbsent(packageName, name -> Pattern.compile("%s%s".formatted(packageName, "=(\\d+\\.*\\d*[a-zA-Z0-9_.-]*)")));
		Matcher packageMatcher = pattern.matcher(envYml);
		// Only the first match counts. The result is null when the package is absent or its
		// version can't be parsed; the parse failure is only logged.
		if (packageMatcher.find()) {
			// Create version
			try {
				return new PythonVersionNumber(packageMatcher.group(1));
			} catch (PythonVersionNumber.PythonVersionNumberException e) {
				LogService.getRoot().log(Level.WARNING, () -> "Could not parse '%s' version from yml: %s".formatted(packageName, e.getMessage()));
			}
		}
		return null;
	}

	/**
	 * Replaces a package in the given YML with the expected version.
	 *
	 * @param pyExt
	 * 		the extension associated with the YML. It is ONLY used for logging.
	 * @param envYml
	 * 		the environment YML to modify
	 * @param packageName
	 * 		the name of the package to replace in the YML. This must be an exact match of the <b>package</b> name in the environment yml, NOT the distribution name
	 * @param replacementVersion
	 * 		the version to replace the package version with
	 * @return the modified YML. If the package was not found in the YML, an {@link IllegalArgumentException} is thrown. Replacement versions of {@code null} are ignored and cause no replacement to take place.
	 * @throws IllegalArgumentException
	 * 		if the environment yml does not contain the package to replace
	 */
	public static String replacePythonPackageVersionInYml(PythonExtension pyExt, String envYml, String packageName, PythonVersionNumber replacementVersion) {
		// When null, apply nothing
		if (replacementVersion == null) {
			return envYml;
		}

		// Validation runs only after the null early return, so a null replacement version returns
		// envYml unchanged even if the other arguments are null.
		ValidationUtilV2.requireNonNull(pyExt, "pyExt");
		ValidationUtilV2.requireNonEmptyString(envYml, "envYml");
		ValidationUtilV2.requireNonEmptyString(packageName, "packageName");
		ValidationUtilV2.requireNonNull(replacementVersion, "replacementVersion");

		// Replace the package with the required version
		Pattern pattern = PACKAGE_REPLACEMENT_PATTERN_MAP.computeIfAbsent(packageName, name -> Pattern.compile("%s%s".formatted(packageName, "=(\\d+\\.*\\d*[a-zA-Z0-9_.-]*)")));
		Matcher packageMatcher = pattern.matcher(envYml);

		// Check if found, abort if not
		if (!packageMatcher.find()) {
			throw new IllegalArgumentException("Python extension %s does not use required package '%s', upgrade extension to a newer version!".formatted(pyExt.getName(), packageName));
		}
		// No version comparison happens here. Any found version is overwritten and this warning is
		// logged, so callers must decide beforehand whether an override is needed.
		LogService.getRoot().log(Level.WARNING, () -> "Python extension %s uses lower package '%s [%s]' than required, overriding with version [%s]! If this causes problems, upgrade the extension to a newer version.".formatted(pyExt.getName(), packageName, packageMatcher.group(1), replacementVersion.getVersionString()));
		// Only the first occurrence is rewritten. The whole "name=version" match is replaced, e.g.
		// "pkg=1.2" with replacement 2.0 becomes "pkg=2.0".
		return packageMatcher.replaceFirst("%s=%s".formatted(packageName, replacementVersion.getVersionString()));
	}

	/**
	 * Derives the required archive name and checks whether a suitable archive exists.
	 *
	 * @param dist
	 * 		the distribution
	 * @return {@code true} if an archive is found
	 */
	public static boolean doesDistributionArchiveExist(PythonDistribution dist) {
		// Derive name and suffix
		String archiveName = createPythonLocalDistributionArchiveName(dist);

		// Check if exists for lookup dir
		Path lookupDir = PythonSDKSettings.getPythonArchiveLookupDir();
		// True if the archive exists in any supported format. Extraction and verification then
		// pick the first existing one in ArchiveFormat declaration order.
		return Arrays.stream(ArchiveFormat.values()).anyMatch(archiveFormat -> Files.exists(lookupDir.resolve(archiveName + "." + archiveFormat.getSuffix())));
	}

	/**
	 * Derives the required archive name and checks whether a suitable archive exists for miniforge offline installer.
	 *
	 * @param dist
	 * 		the distribution
	 * @return {@code true} if an archive is found
	 */
	public static boolean doesOfflineMiniforgeDistributionInstallerArchiveExist(PythonDistribution dist) {
		// Derive name and suffix
		String archiveName = createPythonMiniforgeDistributionOfflineInstallerArchiveName(dist, true);

		// Check if exists for lookup dir
		Path lookupDir = PythonSDKSettings.getPythonArchiveLookupDir();
		return Files.exists(lookupDir.resolve(archiveName));
	}

	/**
	 * Tries to extract the archive based on the given distribution to the given target location.
	 *
	 * @param dist
	 * 		the distribution
	 * @param target
	 * 		the target location
	 * @throws IOException
	 * 		if extraction fails
	 */
	public static void extractDistributionArchive(PythonDistribution dist, Path target) throws IOException {
		// Derive name and suffix
		String archiveName = createPythonLocalDistributionArchiveName(dist);
		LogService.getRoot().log(Level.INFO, () -> String.format("Extracting Python distribution %s...", archiveName));

		// Check if exists
		Path lookupDir = PythonSDKSettings.getPythonArchiveLookupDir();
		// The first existing format in declaration order wins and the others are ignored.
		// verifyDistributionArchiveContents walks the same order, so both operate on the same
		// archive.
		for (ArchiveFormat format : ArchiveFormat.values()) {
			Path archive = lookupDir.resolve(archiveName + "." + format.getSuffix());
			if (Files.exists(archive)) {
				// Extract
				ArchiveExtractor extractor = format.getExtractor();
				long start = System.currentTimeMillis();
				extractor.extract(archive, target);
				long duration = System.currentTimeMillis() - start;
				LogService.getRoot().log(Level.INFO, () -> "Extracted " + archive + " in " + duration + "ms.");
				return;
			}
		}
		// If not found, throw error
		String suffices = Arrays.stream(ArchiveFormat.values()).map(ArchiveFormat::getSuffix).collect(Collectors.joining("|"));
		throw new IOException(String.format("Archive '%s.[%s]' not found in archive lookup folder %s", archiveName, suffices, lookupDir));
	}

	/**
	 * Tries to extract the zipped offline installer archive based on the given Miniforge distribution to the given target location.
	 *
	 * @param dist
	 * 		the distribution
	 * @param target
	 * 		the target location
	 * @throws IOException
	 * 		if extraction fails
	 */
	public static void extractMiniforgeDistributionOfflineInstallerArchive(PythonDistribution dist, Path target) throws IOException {
		// Derive name and suffix
		String archiveName = createPythonMiniforgeDistributionOfflineInstallerArchiveName(dist, true);
		LogService.getRoot().log(Level.INFO, () -> String.format("Extracting Python Miniforge distribution offline installer %s...", archiveName));

		// Resolve archive location
		Path lookupDir = PythonSDKSettings.getPythonArchiveLookupDir();
		// Unlike extractDistributionArchive, no existence check is done here. Only ZIP is used,
		// matching the ".zip" suffix requested from the name builder.
		Path archive = lookupDir.resolve(archiveName);

		// Extract
		ArchiveExtractor extractor = ArchiveFormat.ZIP.getExtractor();
		long start = System.currentTimeMillis();
		extractor.extract(archive, target);
		long duration = System.currentTimeMillis() - start;
		LogService.getRoot().log(Level.INFO, () -> "Extracted " + archive + " in " + duration + "ms.");
	}

	/**
	 * Verifies the extracted contents of the distribution archive at the target location, using the verifier of the
	 * first available archive format.
	 *
	 * @param dist
	 * 		the Python distribution
	 * @param target
	 * 		the path to folder containing the extracted archive
	 * @param hashesToCheck
	 * 		the hashes to check
	 * @return {@code true} if the archive contents match
	 * @throws IOException
	 * 		if no archive is found or an error occurs during the verification
	 */
	public static boolean verifyDistributionArchiveContents(PythonDistribution dist, Path target, Map<String, String> hashesToCheck) throws IOException {
		// Derive archive name and suffix
		String archiveName = createPythonLocalDistributionArchiveName(dist);
		LogService.getRoot().log(Level.INFO, () -> "Verifying Python distribution " + archiveName);

		// Check all archive formats and choose the one that is available
		for (ArchiveFormat format : ArchiveFormat.values()) {
			// Same format order as in extraction, so the hashes are checked against the archive
			// that was actually extracted.
			Path archive = PythonSDKSettings.getPythonArchiveLookupDir().resolve(archiveName + "." + format.getSuffix());
			if (Files.exists(archive)) {
				// Check all contents from disk
				ArchiveVerifier verifier = format.getVerifier();
				long start = System.currentTimeMillis();
				boolean verified = verifier.verify(archive, target, hashesToCheck);
				long duration = System.currentTimeMillis() - start;
				LogService.getRoot().log(Level.INFO, () -> "Verified disk contents for " + archive + " in " + duration + "ms.");
				return verified;
			}
		}

		String suffices = Arrays.stream(ArchiveFormat.values()).map(ArchiveFormat::getSuffix).collect(Collectors.joining("|"));
		throw new IOException("Archive '" + archiveName + ".[" + suffices + "]' not found in internal cache!");
	}

	/**
	 * Resolves the root directory of the given distribution's path in the local user context.
	 *
	 * @param dist
	 * 		the distribution
	 * @param distMode
	 * 		the Python distribution mode to use
	 * @return the root dir path
	 */
	public static Path resolveDistributionRootDir(PythonDistribution dist, PythonDistributionMode distMode) {
		ValidationUtilV2.requireNonNull(dist, "dist");

		// A null distMode makes this switch throw a NullPointerException.
		return switch (distMode) {
			case MINIFORGE -> PythonSDKSettings.getMiniforgeEnvDir().resolve(dist.toDistributionString());
			// Otherwise, local root dirs are assumed
			case LOCAL -> PythonSDKSettings.getPythonDistLookupDir().resolve(dist.toDistributionString());
			// Unknown modes do not fail. They log SEVERE and return the relative path "null", so
			// callers get a path that points nowhere useful.
			default -> {
				LogService.getRoot().log(Level.SEVERE, "BUG: Unhandled distribution mode: " + distMode);
				yield Paths.get("null");
			}
		};
	}

	/**
	 * Returns all default relative executable paths depending on the operating system.
	 *
	 * @return the relative executable paths
	 */
	public static List<Path> getDefaultExecutableRelativePaths() {
		// Only Windows uses bare ".exe" names; macOS and Linux share the "bin/" layout. Both lists
		// are immutable shared constants.
		if (OSTools.getOperatingSystem() == SystemInfoUtilities.OperatingSystem.WINDOWS) {
			return DEFAULT_EXECUTABLE_NAMES_WINDOWS;
		}
		return DEFAULT_EXECUTABLE_NAMES_UNIX;
	}

	/**
	 * Creates the list of shell commands and writes them into a shell script at the given directory and returns its path.
	 *
	 * @param commands
	 * 		the commands
	 * @param shellScriptDir
	 * 		the directory to save the file to
	 * @return the path of the shell script
	 * @throws IOException
	 * 		if the shell script could not be created
	 */
	public static Path formatPythonInvocationCommandsAndWriteToShellScript(List<String> commands, Path shellScriptDir) throws IOException {
		// Create the shell script
		Path shellScript = FileTools.createShellScript(shellScriptDir);

		// Format all commands
		StringBuilder sb = new StringBuilder();
		// Each OS gets its own script format. The command list must already be in execution order,
		// including any "&&" separators.
		switch (OSTools.getOperatingSystem()) {
			case WINDOWS -> {
				// -- Windows must be called and wrapped as "cmd /c arg1 arg2 ..."
				createWindowsCommand(commands, sb);
			}
			case OSX -> {
				// -- macOS
				createMacOSCommand(commands, sb);
			}
			default -> {
				// -- Linux and such
				createUnixCommand(commands, sb);
			}
		}
		// Write script
		Files.writeString(shellScript, sb.toString());
		return shellScript;
	}

	/**
	 * Returns the right command depending on the Python distribution
	 * and Operating system that will be used to invoke Python.
	 *
	 * @param pyDistRef
	 * 		the distribution and interpreter path tuple
	 * @return the correct command that can be used to invoke Python from commandline on the given distribution
	 */
	public static List<String> createPythonInvocationCommands(PythonDistributionReference pyDistRef) {
		ValidationUtilV2.requireNonNull(pyDistRef, "pyDistRef");
		List<String> commands = new ArrayList<>();
		String pythonExecutable;

		// Example for MINIFORGE: activation commands, "&&", "python", "-s", "-E". For LOCAL:
		// executable path, "-s", "-E". The returned list is mutable so callers can append script
		// arguments.
		switch (pyDistRef.getDistributionMode()) {
			case MINIFORGE -> {
				// Activate the Miniforge environment first
				commands.addAll(createPythonMiniforgeDistributionActivationCommands(pyDistRef.getDist().toDistributionString()));

				// Add shell split operator
				commands.add("&&");
				// Python must be called with activated environment, not in its own environment
				pythonExecutable = "python";
			}
			case LOCAL -> {
				// Use the specific Python executable of the reference
				pythonExecutable = pyDistRef.getExecutablePath().toString();
			}
			default -> {
				LogService.getRoot().log(Level.SEVERE, () -> "BUG: Unexpected distribution mode: " + pyDistRef.getDistributionMode());
				// Returns an empty list for unknown modes instead of throwing.
				return commands;
			}
		}
		// Finally actual command
		commands.add(pythonExecutable);

		// No user site packages
		commands.add("-s");
		// Ignore PYTHON* environment variables
		commands.add("-E");

		return commands;
	}

	/**
	 * Creates the commands necessary to activate a Miniforge-installed environment.
	 *
	 * @param distName
	 * 		the name of the distribution in Miniforge (= environment name)
	 * @return the activation commands
	 */
	public static List<String> createPythonMiniforgeDistributionActivationCommands(String distName) {
		List<String> commands = new ArrayList<>();
		// distName is appended last in every branch, so it is the argument of "activate" (Windows)
		// or of the sourced activate script (macOS and Linux).
		switch (OSTools.getOperatingSystem()) {
			case WINDOWS -> {
				// <miniforge executable> activate <envName>
				commands.add(MiniforgeHandler.INSTANCE.getMiniforgeExecutable().toString());
				commands.add("activate");
			}
			case OSX -> {
				// eval "$('<executable>' 'shell.zsh' 'hook' 2> /dev/null)" && source <executable dir>/activate env
				commands.add("eval");
				// The "$(" marker must stay in this token. The script writers use it to skip space
				// escaping and, on macOS, to detect eval usage.
				commands.add(String.format("\"$('%s' 'shell.zsh' 'hook' 2> /dev/null)\"", MiniforgeHandler.INSTANCE.getMiniforgeExecutable()));
				commands.add("&&");
				commands.add("source");
				commands.add(MiniforgeHandler.INSTANCE.getMiniforgeExecutable().getParent().resolve("activate").toString());
			}
			default -> {
				// eval "$('<executable>' 'shell.bash' 'hook' 2> /dev/null)" && . <executable dir>/activate env
				commands.add("eval");
				commands.add(String.format("\"$('%s' 'shell.bash' 'hook' 2> /dev/null)\"", MiniforgeHandler.INSTANCE.getMiniforgeExecutable()));
				commands.add("&&");
				commands.add(".");
				commands.add(MiniforgeHandler.INSTANCE.getMiniforgeExecutable().getParent().resolve("activate").toString());
			}
		}
		// add environment in every case
		commands.add(distName);
		return commands;
	}

	/**
	 * If the global override is in registration or registered, it is used instead of the picked regular distribution.
	 *
	 * @param regularDistribution
	 * 		the regular distribution defined in the UI
	 * @return the global override if it exists and should be used instead; otherwise the regular distribution is returned
	 */
	public static PythonDistribution checkPythonDistributionForOverride(PythonDistribution regularDistribution) {
		ValidationUtilV2.requireNonNull(regularDistribution, "regularDistribution");

		// The override wins while its status is IN_REGISTRATION or REGISTERED; any other status
		// falls back to the regular distribution. The warning is logged on every call that uses
		// it.
		PythonDistributionStatus overrideDistStatus = PythonDistributionHandler.INSTANCE.getDistributionStatus(OVERRIDE_DIST);
		if (overrideDistStatus == PythonDistributionStatus.IN_REGISTRATION ||
				overrideDistStatus == PythonDistributionStatus.REGISTERED) {
			// Override mode enabled!
			LogService.getRoot().log(Level.WARNING, "USING GLOBAL PYTHON DISTRIBUTION OVERRIDE!");
			return OVERRIDE_DIST;
		}
		return regularDistribution;
	}

	/**
	 * Returns all communication modes that are supported on a Python distribution.
	 *
	 * @param capabilities
	 * 		the distribution capabilities
	 * @return the supported distribution modes
	 */
	public static Set<CommunicationMode> getSupportedCommunicationModes(Set<DistributionCapability> capabilities) {
		ValidationUtilV2.requireNonNull(capabilities, "capabilities");

		// This is a Set to ensure fixed order and no duplicates
		Set<CommunicationMode> supportedModes = new LinkedHashSet<>();
		// Insertion order puts WEB_SOCKET_V1 before CMD_V1 when both are supported.
		if (capabilities.containsAll(CommunicationMode.WEB_SOCKET_V1.getRequiredCapabilities())) {
			supportedModes.add(CommunicationMode.WEB_SOCKET_V1);
		}
		if (capabilities.containsAll(CommunicationMode.CMD_V1.getRequiredCapabilities())) {
			supportedModes.add(CommunicationMode.CMD_V1);
		}
		return supportedModes;
	}

	/**
	 * Returns all data exchange modes that are supported on a Python distribution.
	 *
	 * @param pyDistRef
	 * 		the distribution reference
	 * @return the supported distribution modes
	 */
	public static Set<DataExchangeMode> getSupportedDataExchangeModes(PythonDistributionReference pyDistRef) {
		ValidationUtilV2.requireNonNull(pyDistRef, "pyDistRef");

		Set<DistributionCapability> capabilities = pyDistRef.getSupportedCapabilities();
		// Unlike the communication modes, this set has no defined order. It is empty when no
		// mode's required capabilities are all present.
		Set<DataExchangeMode> supportedModes = new HashSet<>();
		for (DataExchangeMode mode : DataExchangeMode.values()) {
			if (capabilities.containsAll(mode.getRequiredCapabilities())) {
				supportedModes.add(mode);
			}
		}
		return supportedModes;
	}

	/**
	 * Creates command and appends it to the given StringBuilder.
	 *
	 * @param commands
	 * 		the input commands
	 * @param sb
	 * 		the StringBuilder to append to
	 */
	private static void createWindowsCommand(List<String> commands, StringBuilder sb) {
		StringJoiner commandJoiner = new StringJoiner(" ");
		// Only spaces trigger quoting; other whitespace is passed through unquoted.
		boolean whitespaceFound = false;
		for (String command : commands) {
			if (command.contains(" ")) {
				commandJoiner.add("\"" + command + "\"");
				whitespaceFound = true;
			} else {
				commandJoiner.add(command);
			}
		}
		sb.append("@echo off").append("\n\n");
		sb.append("cmd /c ");
		// cmd /c strips the first and last quote of a line that starts with a quote. The outer
		// pair keeps the per-argument quotes intact. Example: cmd /c ""C:\My Env\python.exe" -s
		// -E".
		if (whitespaceFound) sb.append('"');
		sb.append(commandJoiner);
		if (whitespaceFound) sb.append('"');
	}

	/**
	 * Creates command and appends it to the given StringBuilder.
	 *
	 * @param commands
	 * 		the input commands
	 * @param sb
	 * 		the StringBuilder to append to
	 */
	private static void createUnixCommand(List<String> commands, StringBuilder sb) {
		StringJoiner commandJoiner = new StringJoiner(" ");
		commands.forEach(command -> {
			// Spaces are escaped with a backslash, e.g. "/opt/my env/bin/python" becomes "/opt/my\
			// env/bin/python". The eval substitution token is already quoted and is left intact.
			if (command.contains(" ") && !command.contains("$(")) {
				command = command.replace(" ", "\\ ");
			}
			commandJoiner.add(command);
		});
		sb.append("#!/bin/bash");
		sb.append("\n\n");
		sb.append(commandJoiner);
	}

	/**
	 * Creates command and appends it to the given StringBuilder.
	 *
	 * @param commands
	 * 		the input commands
	 * @param sb
	 * 		the StringBuilder to append to
	 */
	private static void createMacOSCommand(List<String> commands, StringBuilder sb) {
		// AtomicBoolean serves as a mutable flag the lambda can set, since locals captured by
		// lambdas must be effectively final.
		AtomicBoolean evalUsed = new AtomicBoolean(false);
		StringJoiner commandJoiner = new StringJoiner(" ");
		commands.forEach(command -> {
			if (command.contains("$(")) {
				evalUsed.set(true);
			}
			if (command.contains(" ") && !command.contains("$(")) {
				command = command.replace(" ", "\\ ");
			}
			commandJoiner.add(command);
		});
		// Without eval the line is run through sh -c. With eval (Miniforge activation) it is
		// emitted as is, so eval and source take effect in the script's own shell.
		if (!evalUsed.get()) {
			sb.append("sh -c ");
			sb.append('"').append(commandJoiner).append('"');
		} else {
			sb.append(commandJoiner);
		}
	}

}
