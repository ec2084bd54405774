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
import com.lanveto.ai.pel.miniforge.MiniforgeHandler;
import com.lanveto.ai.pel.python.bridge.CommunicationMode;
import com.lanveto.ai.pel.python.bridge.DataExchangeMode;
import com.lanveto.ai.pel.python.settings.PythonSDKSettings;
import com.lanveto.ai.pel.util.FileTools;
import com.lanveto.ai.pel.util.OSTools;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ValidationUtilV2;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.stream.Collectors;

/**
 * Tools for handling the {@link PythonDistribution}s and generation of {@link PythonDistributionReference}s. Contains specific conversion functions for {@link PythonDistributionMode}s and capability detection.
 */
public enum PythonDistributionTools {
	/**
	 * An enum without constants cannot be instantiated, so it serves as a holder for static
	 * helpers only.
	 */
	;

	/**
	 * The valid file names for Python executables on Windows operating systems. The default is {@code [python.exe, python3.exe, py.exe]}.
	 *
	 * @see #getDefaultExecutableRelativePaths()
	 */
	private static final List<Path> DEFAULT_EXECUTABLE_NAMES_WINDOWS = List.of(Paths.get("python.exe"),
			Paths.get("python3.exe"), Paths.get("py.exe"));

	/**
	 * The valid file names for Python executables on MacOS/Unix operating systems. The default is {@code [bin/python, bin/python3]}.
	 *
	 * @see #getDefaultExecutableRelativePaths()
	 */
	private static final List<Path> DEFAULT_EXECUTABLE_NAMES_UNIX = List.of(Paths.get("bin/python"),
			Paths.get("bin/python3"));

	/**
	 * Identifier for the latest Python distribution. Currently, {@value}.
	 *
	 * @see PythonDistribution#getVersion()
	 */
	private static final String VERSION_LATEST = "latest";

	/**
	 * Special key for the global override Python distribution. Contains a {@code null} {@link PythonDistribution#getVersion() version}.
	 *
	 * @see #checkPythonDistributionForOverride(PythonDistribution)
	 */
	public static final PythonDistribution OVERRIDE_DIST = new PythonDistribution("OVERRIDE", null);

	/**
	 * Creates a name for a local archive package of the given {@link PythonDistribution}. This archive is typically kept in the lookup folder from {@link PythonSDKSettings#getPythonArchiveLookupDir()}. It only specifies the
	 * base name of the distribution without any extension. The concrete name may vary due to the actual {@link OSTools#getOperatingSystem() operating system} being used and the
	 * {@link PythonDistribution#getVersion() version} of the distribution wrapped.
	 *
	 * @param distribution
	 * 		the non-null distribution for which the name should be created
	 *
	 * @return the non-null archive name used for accessing that distribution
	 */
	public static String createPythonLocalDistributionArchiveName(final PythonDistribution distribution) {
		final String platform;
		// Any operating system other than Windows and macOS falls back to "linux", so only three
		// platform names are ever produced.
		switch (OSTools.getOperatingSystem()) {
			case WINDOWS:
				platform = "windows";
				break;
			case OSX:
				platform = "macos";
				break;
			default:
				platform = "linux";
				break;
		}
		String version = distribution.getVersion();
		// A null version and an empty version both become "latest". Every name builder here
		// applies the same rule, so the archive, installer, .yml and requirements names for one
		// distribution stay consistent.
		if (version == null || version.isEmpty()) {
			version = VERSION_LATEST;
		}
		// For key "base" and version "1.2" on Windows this gives "pydist-base-1.2-windows". There
		// is no extension; callers append '.' and an ArchiveFormat suffix.
		return String.format("pydist-%s-%s-%s", distribution.getKey(), version, platform);
	}

	/**
	 * Creates a name for the offline installer archive of the given {@link PythonDistribution}. This archive is typically kept in the lookup folder from {@link PythonSDKSettings#getPythonArchiveLookupDir()}. The concrete
	 * name may vary due to the {@link PythonDistribution#getVersion() version} of the distribution wrapped.
	 *
	 * @param distribution
	 * 		the non-null distribution for which the name should be created
	 * @param suffix
	 * 		whether the {@code .zip} extension should be appended
	 *
	 * @return the non-null archive name used for accessing that distribution
	 */
	public static String createPythonMiniforgeDistributionOfflineInstallerArchiveName(final PythonDistribution distribution,
																					 final boolean suffix) {
		String version = distribution.getVersion();
		if (version == null || version.isEmpty()) {
			version = VERSION_LATEST;
		}
		// Unlike the local archive name, this name has no platform part. For key "base", a null
		// version and suffix true it gives "pydist-base-latest-installer.zip".
		String filename = String.format("pydist-%s-%s-installer", distribution.getKey(), version);
		if (suffix) {
			filename = filename + ".zip";
		}
		return filename;
	}

	/**
	 * Creates the {@link Path} where the definition .yml for the distribution should be placed. Typically in {@link FileTools#getTempDirectory()}. The concrete name may vary due to the
	 * {@link PythonDistribution#getKey() key} and {@link PythonDistribution#getVersion() version} of the distribution being used.
	 *
	 * @param distribution
	 * 		the non-null distribution for which the path should be created
	 *
	 * @return the non-null path under which the definition .yml can found for the given distribution
	 */
	public static Path createPythonMiniforgeDistributionDefinitionYmlPath(final PythonDistribution distribution) {
		String version = distribution.getVersion();
		if (version == null || version.isEmpty()) {
			version = VERSION_LATEST;
		}
		// For key "base" and version "1.2" this gives "pydist-base-1.2.yml" in the temp directory.
		// Two distributions with the same key and version resolve to the same file.
		return FileTools.getTempDirectory().resolve(String.format("pydist-%s-%s.yml", distribution.getKey(), version)).toAbsolutePath();
	}

	/**
	 * Creates the {@link Path} where the pip requirements .txt for the distribution should be placed. Typically in {@link FileTools#getTempDirectory()}. The concrete name may vary due to the
	 * {@link PythonDistribution#getKey() key} and {@link PythonDistribution#getVersion() version} of the distribution being used.
	 *
	 * @param distribution
	 * 		the non-null distribution for which the path should be created
	 *
	 * @return the non-null path under which the requirements .txt can found for the given distribution
	 */
	public static Path createPythonMiniforgeDistributionPipRequirementsPath(final PythonDistribution distribution) {
		String version = distribution.getVersion();
		if (version == null || version.isEmpty()) {
			version = VERSION_LATEST;
		}
		// For key "base" and version "1.2" this gives "pydist-base-1.2-requirements.txt" in the
		// temp directory. It is kept beside the .yml and differs from it only in the suffix.
		return FileTools.getTempDirectory().resolve(String.format("pydist-%s-%s-requirements.txt", distribution.getKey(), version)).toAbsolutePath();
	}

	/**
	 * Returns whether or not an archive of any {@link ArchiveFormat} containing the distribution specified by the given {@code dist} can be found in
	 * {@link PythonSDKSettings#getPythonArchiveLookupDir()}. Uses {@link #createPythonLocalDistributionArchiveName(PythonDistribution)} to create the name to check for.
	 *
	 * @param dist
	 * 		the non-null Python distribution
	 *
	 * @return {@code true} if the distribution archive has been found on disk; {@code false} otherwise
	 */
	public static boolean doesDistributionArchiveExist(final PythonDistribution dist) {
		String archiveName = createPythonLocalDistributionArchiveName(dist);
		Path lookupDir = PythonSDKSettings.getPythonArchiveLookupDir();
		// An archive in any one format is enough. Which archive is actually used is decided by the
		// declaration order of ArchiveFormat in extractDistributionArchive.
		return Arrays.stream(ArchiveFormat.values()).anyMatch(
				archiveFormat -> Files.exists(lookupDir.resolve(archiveName + '.' + archiveFormat.getSuffix())));
	}

	/**
	 * Returns whether or not the .zip archive containing the distribution offline installer specified by the given {@code dist} can be found in
	 * {@link PythonSDKSettings#getPythonArchiveLookupDir()}. Uses {@link #createPythonMiniforgeDistributionOfflineInstallerArchiveName(PythonDistribution, boolean)} to create the name to check for.
	 *
	 * @param dist
	 * 		the non-null Python distribution
	 *
	 * @return {@code true} if the offline installer distribution archive has been found on disk; {@code false} otherwise
	 */
	public static boolean doesOfflineMiniforgeDistributionInstallerArchiveExist(final PythonDistribution dist) {
		String archiveName = createPythonMiniforgeDistributionOfflineInstallerArchiveName(dist, true);
		Path lookupDir = PythonSDKSettings.getPythonArchiveLookupDir();
		return Files.exists(lookupDir.resolve(archiveName));
	}

	/**
	 * Extracts an archive of any {@link ArchiveFormat} containing the distribution specified by the given {@code dist} into the given {@code target} dir.
	 *
	 * @param dist
	 * 		the non-null Python distribution
	 * @param target
	 * 		the non-null target dir to extract the archive into
	 *
	 * @throws IOException
	 * 		if the archive was not found or the archive failed to extract
	 */
	public static void extractDistributionArchive(final PythonDistribution dist, final Path target) throws IOException {
		String archiveName = createPythonLocalDistributionArchiveName(dist);
		LogService.getRoot().log(Level.INFO, () -> String.format("Extracting Python distribution %s...", archiveName));

		// Iterate over supported archives using default priority
		Path lookupDir = PythonSDKSettings.getPythonArchiveLookupDir();
		// The declaration order of ArchiveFormat is the priority. When archives with the same base
		// name exist in several formats, only the first one found is extracted.
		for (final ArchiveFormat format : ArchiveFormat.values()) {
			// Check if the format extension part of the archive name is present
			Path archive = lookupDir.resolve(archiveName + '.' + format.getSuffix());
			if (Files.exists(archive)) {
				// Extract
				ArchiveExtractor extractor = format.getExtractor();
				long start = System.currentTimeMillis();
				extractor.extract(archive, target);
				long duration = System.currentTimeMillis() - start;
				LogService.getRoot().log(Level.INFO, () -> "Extracted " + archive + " in " + duration + "ms.");
				// Returning here means no later format is tried, even if it also exists.
				return; // SUCCESS!
			}
		}
		// The suffixes are joined with '|' in enum order and appear only in the error message.
		String suffices = Arrays.stream(ArchiveFormat.values()).map(ArchiveFormat::getSuffix).collect(Collectors.joining("|"));
		throw new IOException(String.format("Archive '%s.[%s]' not found in archive lookup folder %s", archiveName, suffices, lookupDir));
	}

	/**
	 * Extracts the Miniforge offline installer for dist into target. The name always carries
	 * ".zip", and the ZIP extractor is used without consulting ArchiveFormat priority.
	 */
	public static void extractMiniforgeDistributionOfflineInstallerArchive(final PythonDistribution dist, final Path target) throws IOException {
		String archiveName = createPythonMiniforgeDistributionOfflineInstallerArchiveName(dist, true);
		LogService.getRoot().log(Level.INFO, () -> String.format("Extracting Python Miniforge distribution offline installer %s...", archiveName));

		Path lookupDir = PythonSDKSettings.getPythonArchiveLookupDir();

		// The offline installer is always a .zip archive
		Path archive = lookupDir.resolve(archiveName);
		// The archive's existence is not checked first, unlike in extractDistributionArchive.
		ArchiveExtractor extractor = ArchiveFormat.ZIP.getExtractor();
		long start = System.currentTimeMillis();
		extractor.extract(archive, target);
		long duration = System.currentTimeMillis() - start;
		LogService.getRoot().log(Level.INFO, () -> "Extracted " + archive + " in " + duration + "ms.");
	}

	/**
	 * Verifies the contents of a distribution loaded in from (unsigned) processed (usually extracted) archive via its hashes.
	 *
	 * @param dist
	 * 		the identifier for the Python distribution for which the archive should be verified
	 * @param target
	 * 		the target dir where the archive has been extracted into
	 * @param hashesToCheck
	 * 		a collection of hashes to check, where the key of the map signifies the algorithm and the value the hex of the signature
	 *
	 * @return {@code true} if the archive was verified; {@code false} otherwise
	 *
	 * @throws IOException
	 * 		if the archive was not found or the verification failed
	 */
	public static boolean verifyDistributionArchiveContents(final PythonDistribution dist, final Path target, final Map<String, String> hashesToCheck) throws IOException {
		String archiveName = createPythonLocalDistributionArchiveName(dist);
		LogService.getRoot().log(Level.INFO, () -> "Verifying Python distribution " + archiveName);

		// Iterate over supported archives using default priority
		for (final ArchiveFormat format : ArchiveFormat.values()) {
			// Check if the format extension part of the archive name is present
			Path archive = PythonSDKSettings.getPythonArchiveLookupDir().resolve(archiveName + '.' + format.getSuffix());
			// This uses the same format order as extraction, so the archive verified is the one
			// that extraction would have picked. A false result means the verifier rejected the
			// contents; a missing archive throws instead.
			if (Files.exists(archive)) {
				// Verify
				ArchiveVerifier verifier = format.getVerifier();
				long start = System.currentTimeMillis();
				final boolean res = verifier.verify(archive, target, hashesToCheck);
				long duration = System.currentTimeMillis() - start;
				LogService.getRoot().log(Level.INFO, () -> "Verified disk contents for " + archive + " in " + duration + "ms.");
				return res; // SUCCESS!
			}
		}
		String suffices = Arrays.stream(ArchiveFormat.values()).map(ArchiveFormat::getSuffix).collect(Collectors.joining("|"));
		throw new IOException("Archive '" + archiveName + ".[" + suffices + "]' not found in internal cache!");
	}

	/**
	 * Resolves the root directory for the given {@link PythonDistribution} according to the given {@link PythonDistributionMode}.
	 *
	 * @param dist
	 * 		the non-null distribution for which a dir should be resolved
	 * @param distMode
	 * 		the mode of the distribution that should be a corresponding dir
	 *
	 * @return the non-null path where the distribution resides
	 */
	public static Path resolveDistributionRootDir(final PythonDistribution dist, final PythonDistributionMode distMode) {
		ValidationUtilV2.requireNonNull(dist, "dist");
		// Only dist is validated. A null distMode makes this switch throw NullPointerException.
		switch (distMode) {
			case MINIFORGE:
				// Both modes use dist.toDistributionString() as the folder name; only the base
				// directory differs.
				return PythonSDKSettings.getMiniforgeEnvDir().resolve(dist.toDistributionString());
			case LOCAL:
				return PythonSDKSettings.getPythonDistLookupDir().resolve(dist.toDistributionString());
			default:
				// No dir available
				LogService.getRoot().log(Level.SEVERE, "BUG: Unhandled distribution mode: " + distMode);
				return Paths.get("null");
		}
	}

	/**
	 * Returns the set of file paths, relative to base distribution folder, that may correspond to a Python executable. May vary according to the {@link OSTools#getOperatingSystem()}.
	 *
	 * @return the non-null collection of relative file system paths of Python executables
	 */
	public static List<Path> getDefaultExecutableRelativePaths() {
		// Every non-Windows system, including macOS, gets the bin/ paths. Both lists come from
		// List.of, so callers cannot modify the shared constants.
		switch (OSTools.getOperatingSystem()) {
			case WINDOWS:
				return DEFAULT_EXECUTABLE_NAMES_WINDOWS;
			default:
				return DEFAULT_EXECUTABLE_NAMES_UNIX;
		}
	}

	/**
	 * Formats a list of commands for launching the Python interpreter and writes it to a shell script, returning the path at which the script was created. The provided commands will be invoked in the order provided, so the essential
	 * commands MUST come last.
	 *
	 * @param commands
	 * 		the non-null list of commands to run the Python interpreter
	 * @param shellScriptDir
	 * 		the directory where the shell script should be created
	 *
	 * @return the non-null path to the shell script
	 */
	public static Path formatPythonInvocationCommandsAndWriteToShellScript(final List<String> commands, final Path shellScriptDir)
			throws IOException {
		// Files.writeString with default options creates or truncates the file, so the script
		// holds only the content built below.
		Path shellScript = FileTools.createShellScript(shellScriptDir);
		StringBuilder sb = new StringBuilder();
		switch (OSTools.getOperatingSystem()) {
			case WINDOWS:
				createWindowsCommand(commands, sb);
				break;
			case OSX:
				createMacOSCommand(commands, sb);
				break;
			default:
				// All other OS
				createUnixCommand(commands, sb);
				break;
		}
		Files.writeString(shellScript, sb.toString());
		return shellScript;
	}

	/**
	 * Creates the required Python invocation commands. These specific commands depend on the used {@link PythonDistributionMode} and {@link OSTools#getOperatingSystem()}. All invoked Python commands will ignore any
	 * Python-specific environment variables (the {@code -E} flag) and ignore the user site-packages (the {@code -s} flag).
	 *
	 * @param pyDistRef
	 * 		the non-null Python distribution reference for which the invocation commands should be created
	 *
	 * @return the non-null List of commands to define on subprocess level
	 *
	 * @see #formatPythonInvocationCommandsAndWriteToShellScript(List, Path)
	 */
	public static List<String> createPythonInvocationCommands(final PythonDistributionReference pyDistRef) {
		ValidationUtilV2.requireNonNull(pyDistRef, "pyDistRef");
		// Prepare the platform-specific command(s)
		List<String> commands = new ArrayList<>();
		// The order is significant. Activation commands and "&&" come first, so Python starts only
		// after activation succeeds, and the flags must follow the executable. An unknown mode
		// returns an empty list.
		final String pythonExecutable;
		switch (pyDistRef.getDistributionMode()) {
			case MINIFORGE:
				// Run activation script on the cmd
				commands.addAll(createPythonMiniforgeDistributionActivationCommands(pyDistRef.getDist().toDistributionString()));
				// In Miniforge mode the bare "python" is taken from the PATH of the activated
				// environment rather than from an absolute path. The "&&" is a separate element
				// because the script writers join elements with spaces.
				commands.add("&&");
				pythonExecutable = "python";
				break;
			case LOCAL:
				// Run Python executable directly
				pythonExecutable = pyDistRef.getExecutablePath().toString();
				break;
			default:
				LogService.getRoot().log(Level.SEVERE, () -> String.format("BUG: Unexpected distribution mode: %s", pyDistRef.getDistributionMode()));
				return commands;
		}
		commands.add(pythonExecutable);
		commands.add("-s"); // Ignore user packages and .local site packages
		commands.add("-E"); // Ignore PYTHON* environment variables for this invocation
		return commands;
	}

	/**
	 * Returns the list of subprocess commands for activating the Miniforge-based Python distribution called {@code distName} on the given {@link OSTools#getOperatingSystem() OS}. The returned commands are specific to the
	 * given OS and rely on platform-specific shell commands.
	 *
	 * @param distName
	 * 		the name of the newly created Conda environment
	 *
	 * @return the non-null list of commands for activating the given Miniforge distribution
	 */
	public static List<String> createPythonMiniforgeDistributionActivationCommands(final String distName) {
		// The environment name is appended last on every OS, so it becomes the argument of the
		// activate command or script.
		final List<String> commands = new ArrayList<>();
		switch (OSTools.getOperatingSystem()) {
			case WINDOWS:
				// Run activation script on the cmd if on Miniforge
				commands.add(MiniforgeHandler.INSTANCE.getMiniforgeExecutable().toString());
				commands.add("activate");
				break;
			case OSX:
				// Run eval the hook activation and run zsh activation scripts for macOS (different shell program on Apple)
				commands.add("eval");
				// The single quotes keep an executable path with spaces as one word inside the
				// subshell, and hook errors are discarded. Because this element contains "$(", the
				// script writers leave its spaces unescaped and the macOS writer skips "sh -c".
				commands.add(String.format("\"$('%s' 'shell.zsh' 'hook' 2> /dev/null)\"", MiniforgeHandler.INSTANCE.getMiniforgeExecutable()));
				commands.add("&&");
				commands.add("source");
				// The activate script is resolved from the same directory as the Miniforge
				// executable.
				commands.add(MiniforgeHandler.INSTANCE.getMiniforgeExecutable().getParent().resolve("activate").toString());
				break;
			default:
				// Run eval hook activation and run activation scripts for other platforms
				commands.add("eval");
				// The bash hook matches the "#!/bin/bash" line written by createUnixCommand. "."
				// is the POSIX form of source.
				commands.add(String.format("\"$('%s' 'shell.bash' 'hook' 2> /dev/null)\"", MiniforgeHandler.INSTANCE.getMiniforgeExecutable()));
				commands.add("&&");
				commands.add(".");
				commands.add(MiniforgeHandler.INSTANCE.getMiniforgeExecutable().getParent().resolve("activate").toString());
				break;
		}
		commands.add(distName);
		return commands;
	}

	/**
	 * Checks if a global override distribution exists or is currently be created and if so, will return the {@link #OVERRIDE_DIST} for the given distribution to use for running a Python script. Otherwise, returns the given
	 * {@code regularDistribution}. Will return an override distribution only when the registration of the override distribution is in-progress already or it was successfully registered. If the registration is stopped or was
	 * never started, it will return the given {@code regularDistribution}.
	 *
	 * @param regularDistribution
	 * 		the non-null intended regular distribution
	 *
	 * @return the override distribution which should be used; {@code regularDistribution} otherwise
	 *
	 * @see #OVERRIDE_DIST
	 */
	public static PythonDistribution checkPythonDistributionForOverride(final PythonDistribution regularDistribution) {
		ValidationUtilV2.requireNonNull(regularDistribution, "regularDistribution");
		// Only IN_REGISTRATION and REGISTERED select the override; any other status keeps the
		// regular distribution. The warning is logged on every call that returns the override.
		PythonDistributionStatus overrideDistStatus = PythonDistributionHandler.INSTANCE.getDistributionStatus(OVERRIDE_DIST);
		if (overrideDistStatus == PythonDistributionStatus.IN_REGISTRATION || overrideDistStatus == PythonDistributionStatus.REGISTERED) {
			LogService.getRoot().log(Level.WARNING, "USING GLOBAL PYTHON DISTRIBUTION OVERRIDE!");
			return OVERRIDE_DIST;
		} else {
			return regularDistribution;
		}
	}

	/**
	 * Returns the supported inter-Python communication modes, based on the provided set of capabilities. Otherwise, returns an empty set. The supported modes are ordered from high to low priority.
	 *
	 * @param capabilities
	 * 		the non-null set of capabilities of a specific Python distribution
	 *
	 * @return the non-null set of supported communication modes
	 */
	public static Set<CommunicationMode> getSupportedCommunicationModes(final Set<DistributionCapability> capabilities) {
		ValidationUtilV2.requireNonNull(capabilities, "capabilities");
		// Check for modes supported by specified capabilities, ordered from high to low prio
		Set<CommunicationMode> supportedModes = new LinkedHashSet<>();
		// The LinkedHashSet keeps insertion order, and that order is the priority: WEB_SOCKET_V1
		// before CMD_V1. A plain HashSet would lose it. containsAll on an empty requirement set is
		// true, so a mode that requires no capabilities is always included.
		if (capabilities.containsAll(CommunicationMode.WEB_SOCKET_V1.getRequiredCapabilities())) {
			supportedModes.add(CommunicationMode.WEB_SOCKET_V1);
		}
		if (capabilities.containsAll(CommunicationMode.CMD_V1.getRequiredCapabilities())) {
			supportedModes.add(CommunicationMode.CMD_V1);
		}

		return supportedModes;
	}

	/**
	 * Returns the supported data exchange modes, based on the provided set of capabilities. Otherwise, returns an empty set.
	 *
	 * @param pyDistRef
	 * 		the Python distribution reference to check
	 *
	 * @return the non-null set of supported data exchange modes
	 */
	public static Set<DataExchangeMode> getSupportedDataExchangeModes(final PythonDistributionReference pyDistRef) {
		ValidationUtilV2.requireNonNull(pyDistRef, "pyDistRef");
		Set<DistributionCapability> capabilities = pyDistRef.getSupportedCapabilities();
		// Check for modes supported by specified capabilities
		Set<DataExchangeMode> supportedModes = new HashSet<>();
		// A plain HashSet is enough here because no priority is expressed among data exchange
		// modes.
		if (capabilities.containsAll(DataExchangeMode.FILE_SYSTEM.getRequiredCapabilities())) {
			supportedModes.add(DataExchangeMode.FILE_SYSTEM);
		}

		return supportedModes;
	}

	/**
	 * Writes for Windows only the required Python and other commands in a string builder.
	 *
	 * @param commands
	 * 		the commands
	 * @param sb
	 * 		the string builder
	 */
	private static void createWindowsCommand(final List<String> commands, final StringBuilder sb) {
		// Join all commands into a String, but make sure to escape negative effects of whitespaces; Using double quotes if at least one command contains a white space
		final StringJoiner commandJoiner = new StringJoiner(" ");
		// Each element containing a space is quoted. If any element was quoted, the whole line
		// gets one more pair of quotes, because cmd /c strips the first and last quote of its
		// argument. For example, ["C:\My Dir\python.exe", "-s"] becomes: cmd /c ""C:\My
		// Dir\python.exe" -s".
		boolean whitespaceFound = false;
		for (String command : commands) {
			if (command.contains(" ")) {
				whitespaceFound = true;
				commandJoiner.add("\"" + command + "\"");
			} else {
				commandJoiner.add(command);
			}
		}

		// Build final string for Windows script
		sb.append("@echo off").append('\n').append('\n');
		// "@echo off" keeps cmd from echoing the command line into the process output.
		sb.append("cmd /c ");
		if (whitespaceFound) {
			sb.append('"');
		}
		sb.append(commandJoiner);
		if (whitespaceFound) {
			sb.append('"');
		}
	}

	/**
	 * Writes for Unix-based systems only the required Python and other commands in a string builder.
	 *
	 * @param commands
	 * 		the commands
	 * @param sb
	 * 		the string builder
	 */
	private static void createUnixCommand(final List<String> commands, final StringBuilder sb) {
		// Join all directly into String, but make sure to escape the user's home whitespace
		final StringJoiner commandJoiner = new StringJoiner(" ");
		// Reassigning the lambda parameter changes only the local copy, so the caller's list stays
		// untouched.
		commands.forEach(command -> {
			// Make sure that any white space which is not part of a subshell evaluation is considered
			if (command.contains(" ") && !command.contains("$(")) {
				// Each space is escaped with a backslash, so "/home/a b/python" becomes "/home/a\
				// b/python". Elements with "$(" carry their own quoting and are left as they are.
				command = command.replace(" ", "\\ ");
			}
			commandJoiner.add(command);
		});

		// Build final string for Unix script
		sb.append("#!/bin/bash");
		sb.append('\n').append('\n');
		sb.append(commandJoiner);
	}

	/**
	 * Writes the required Python and other commands in a string builder for mac OS.
	 *
	 * @param commands
	 * 		the commands
	 * @param sb
	 * 		the string builder
	 */
	private static void createMacOSCommand(final List<String> commands, final StringBuilder sb) {
		// Join all directly into String, but make sure to escape the user's home whitespace
		AtomicBoolean evalUsed = new AtomicBoolean(false);
		// The AtomicBoolean is just a mutable flag, because a lambda cannot assign a local
		// variable.
		final StringJoiner commandJoiner = new StringJoiner(" ");
		commands.forEach(command -> {
			if (command.contains("$(")) {
				evalUsed.set(true);
			}
			// Make sure that any white space which is not part of a sub shell evaluation is considered
			if (command.contains(" ") && !command.contains("$(")) {
				command = command.replace(" ", "\\ ");
			}
			commandJoiner.add(command);
		});

		// Build final string for MacOS script
		if (!evalUsed.get()) {
			// Without eval the joined line is wrapped as sh -c "...". For example,
			// ["/opt/py/bin/python", "-s", "-E"] gives: sh -c "/opt/py/bin/python -s -E". No
			// interpreter line is written in either branch.
			sb.append("sh -c ");
			sb.append('"').append(commandJoiner).append('"');
		} else {
			// eval needs no sh -c
			sb.append(commandJoiner);
		}
	}

}
