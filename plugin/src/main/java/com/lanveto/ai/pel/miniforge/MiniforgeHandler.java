package com.lanveto.ai.pel.miniforge;

import com.lanveto.ai.pel.python.exception.MiniforgeException;
import com.lanveto.ai.pel.python.exception.PythonDistributionInstallationException;
import com.lanveto.ai.pel.python.listener.MiniforgeListener;
import com.lanveto.ai.pel.python.settings.PythonSDKSettings;
import com.lanveto.ai.pel.python.util.PythonDistributionTools;
import com.lanveto.ai.pel.util.ExternalProcess;
import com.lanveto.ai.pel.util.ExternalProcessBuilder;
import com.lanveto.ai.pel.util.ExternalProcessTools;
import com.lanveto.ai.pel.util.FileBackup;
import com.lanveto.ai.pel.util.FileTools;
import com.lanveto.ai.pel.util.OSArch;
import com.lanveto.ai.pel.util.OSTools;
import com.lanveto.ai.pel.util.WindowsRegistryHelper;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.tools.FileUtils;
import com.solrevex.tools.LogService;
import com.solrevex.tools.SecurityTools;
import com.solrevex.tools.TempFileTools;
import com.solrevex.tools.ValidationUtilV2;
import com.sun.jna.platform.win32.Shell32Util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Handler for a local Miniforge installation
 *
 */
public enum MiniforgeHandler {

    INSTANCE;

    public static final String ENVIRONMENT_KEY_CRYPTOGRAPHY_OPENSSL_NO_LEGACY = "CRYPTOGRAPHY_OPENSSL_NO_LEGACY";

    /**
     * Environment variable that sets the path where conda places its environments ($CONDA_ENVS_PATH).
     */
    public static final String ENVIRONMENT_KEY_CONDA_ENVS_PATH = "CONDA_ENVS_PATH";

    /**
     * Must not be higher than the conda shipped with MINIFORGE_VERSION. After installing,
     * isMiniforgeInstalled() runs this version check, so a higher value would make every fresh
     * install end in ERROR.
     */
    private static final String CONDA_REQUIRED_VERSION = "24.11.0";
    private static final String MINIFORGE_VERSION = "24.11.0-1";
    private static final String MINIFORGE_FILENAME_WINDOWS_X86_64 = String.format("Miniforge3-%s-Windows-x86_64.exe", MINIFORGE_VERSION);
    private static final String MINIFORGE_FILENAME_MACOS_ARM64 = String.format("Miniforge3-%s-MacOSX-arm64.sh", MINIFORGE_VERSION);
    private static final String MINIFORGE_FILENAME_MACOS_X86_64 = String.format("Miniforge3-%s-MacOSX-x86_64.sh", MINIFORGE_VERSION);
    private static final String MINIFORGE_FILENAME_LINUX_ARM64 = String.format("Miniforge3-%s-Linux-aarch64.sh", MINIFORGE_VERSION);
    private static final String MINIFORGE_FILENAME_LINUX_PPC64LE = String.format("Miniforge3-%s-Linux-ppc64le.sh", MINIFORGE_VERSION);
    private static final String MINIFORGE_FILENAME_LINUX_X86_64 = String.format("Miniforge3-%s-Linux-x86_64.sh", MINIFORGE_VERSION);
    /**
     * Version first, then file name, so both the release folder and the file name carry
     * MINIFORGE_VERSION.
     */
    private static final String MINIFORGE_DOWNLOAD_URL_TEMPLATE = "https://github.com/conda-forge/miniforge/releases/download/%s/%s";
    private static final String MINIFORGE_RESOURCE_PATH = "/com/lanveto/extension/resources/miniforge";

    private static final String CONFIG_KEY_SOLVER = "solver";
    private static final String CONFIG_VALUE_SOLVER_MAMBA = "libmamba";
    private static final String CONFIG_KEY_BLACKLIST = "denylist_channels";
    private static final String CONFIG_KEY_IGNORE_UNREACHABLE_CHANNELS = "allow_non_channel_urls";

    private static final String[] ANACONDA_CHANNELS = {
            "https://repo.anaconda.com/pkgs/main",
            "https://repo.anaconda.com/pkgs/r",
            "https://repo.anaconda.com/pkgs/msys2",
            "https://repo.anaconda.com/pkgs/pro",
            "https://anaconda.org/anaconda",
            "https://anaconda.org/r",
            "https://anaconda.org/msys2",
            "https://anaconda.org/anaconda-extras"
    };

    private final List<MiniforgeListener> listenerList = Collections.synchronizedList(new ArrayList<>());
    /**
     * A single thread keeps notifications in submission order and off the caller's thread, which
     * holds the handler lock.
     */
    private final ExecutorService listenerNotificationService = Executors.newFixedThreadPool(1);
    private final Path installationDirectory;
    private MiniforgeStatus status = MiniforgeStatus.UNKNOWN;

    MiniforgeHandler() {
        installationDirectory = PythonSDKSettings.getMiniforgeDir();
        // Field initializers have already created the list and executor by this point. With no
        // listeners registered yet, this change notifies no one.
        setStatus(MiniforgeStatus.DISABLED);
    }

    /**
     * Adds a status listener for the status of this local Miniforge installation.
     * Immediately notifies the listener about the current status.
     *
     * @param listener
     * 		The non-{@code null} listener
     */
    public void addMiniforgeListener(MiniforgeListener listener) {
        synchronized (listenerList) {
            listenerList.add(ValidationUtilV2.requireNonNull(listener, "listener"));
            // Sends the current status only to the new listener, through the same ordered executor as
            // broadcast changes.
            notifyListeners(Collections.singletonList(listener), status);
        }
    }

    /**
     * Removes a status listener.
     *
     * @param listener
     * 		The non-{@code null} listener
     */
    public void removeMiniforgeListener(MiniforgeListener listener) {
        listenerList.remove(ValidationUtilV2.requireNonNull(listener, "listener"));
    }

    /**
     * Checks if Miniforge is already installed, depending on operating system architecture
     *
     * @return {@code true} if Miniforge is already installed ready to use, {@code false} otherwise
     * @throws MiniforgeException
     *         In case we cannot find out if the installation folder is occupied properly
     * @see MiniforgeHandler#getInstallationDirectory()
     */
    public synchronized boolean isMiniforgeInstalled() throws MiniforgeException {
        // check some folders and files
        try {
            // An existing but empty folder counts as not installed.
            if (!Files.isDirectory(installationDirectory) || FileUtils.isDirectoryEmpty(installationDirectory)) {
                return false;
            }
            switch (OSTools.getOperatingSystem()) {
                case WINDOWS: {
                    if (!Files.exists(installationDirectory.resolve("python.exe"))) {
                        return false;
                    }
                    break;
                }
                default: {
                    if (!Files.exists(installationDirectory.resolve("bin").resolve("python"))) {
                        return false;
                    }
                    break;
                }
            }
            // finally, make sure the Miniforge executable is also present
            if (!Files.exists(getMiniforgeExecutable())) {
                return false;
            }
        } catch (IOException e) {
            throw new MiniforgeException("Failed to check Miniforge installation target folder", e);
        }

        // Runs conda. False here makes the caller reinstall, and the status is left unchanged.
        if (!isCondaVersionHighEnough()) {
            LogService.getRoot().log(Level.INFO, "Miniforge already installed, but it is outdated. Replacing with newer version.");
            return false;
        }

        // Reached on every positive check, so calling this after initialization moves READY back
        // to NOT_YET_INITIALIZED.
        setStatus(MiniforgeStatus.NOT_YET_INITIALIZED);
        return true;
    }

    /**
     * Installs Miniforge, depending on operating system and architecture,
     * from the respective Miniforge installer included in the extension resources:
     * <ul>
     *     <li>Windows: Execute Miniforge installer with parameters "/S /InstallationType=JustMe /RegisterPython=0 /D=/path/to/installationDirectory"</li>
     *     <li>MacOS: Run "ulimit -n 1000000 && ./miniforge.sh -b -p /path/to/installationDirectory/"</li>
     *     <li>Unix: Run "./miniforge.sh -b -p /path/to/installationDirectory/"</li>
     * </ul>
     * An existing installation folder is deleted first. A missing or mismatching installer is downloaded, unless in air-gapped mode.
     * The installation may take several minutes, this method thus may block and time out.
     * At the end of the method, {@link #isMiniforgeInstalled()} will be checked, and a {@link MiniforgeException} will be thrown if installation failed.
     * <p/>
     *
     * @throws MiniforgeException
     *         If something goes wrong, or unsupported operating system/architecture.
     * @see PythonSDKSettings#getMiniforgeDir()
     * @see PythonSDKSettings#getPythonArchiveLookupDir()
     * @see OSTools#getOperatingSystem()
     */
    public synchronized void installMiniforge() throws MiniforgeException {
        // Set first so listeners see INSTALLING before the folder is deleted. It also clears an
        // ERROR left by an earlier attempt.
        setStatus(MiniforgeStatus.INSTALLING);

        // delete Miniforge installation target folder if existing
        try {
            if (Files.exists(installationDirectory)) {
                // Failures here are ignored. Only the parent is created below, and the target
                // folder itself is left to the installer.
                org.apache.commons.io.FileUtils.deleteQuietly(installationDirectory.toFile());
            }
            Files.createDirectories(installationDirectory.getParent());
        } catch (IOException e) {
            setStatus(MiniforgeStatus.ERROR);
            throw new MiniforgeException("Failed to prepare Miniforge installation", e);
        }

        // Serves as the installer location, the download target, the folder for the macOS script,
        // and the installer's working directory.
        Path resourcesFolderOnDisk = PythonSDKSettings.getPythonArchiveLookupDir();
        String fileName;
        String filepathSHAsum; // the path of the SHA sum of the installer

        // compose installation command based on OS
        List<String> installCommands = new ArrayList<>();
        // Stays null outside macOS or when the script cannot be written, and then installCommands
        // run directly.
        Path shellScript = null; // for macOS, we run a shell script instead

        OSArch osArch = OSTools.getOperatingSystemArchitecture();

        switch (OSTools.getOperatingSystem()) {
            case WINDOWS: {
                if (osArch == OSArch.x86_64) {
                    fileName = MINIFORGE_FILENAME_WINDOWS_X86_64;
                    filepathSHAsum = MINIFORGE_RESOURCE_PATH + "/windows/" + fileName;
                } else {
                    setStatus(MiniforgeStatus.ERROR);
                    throw new MiniforgeException("Operating system architecture " + osArch + " not supported");
                }

                // Add silent install Windows
                installCommands.add("cmd.exe");
                installCommands.add("/C");
                installCommands.add("start");
                installCommands.add("/wait");
                // The start command takes its first quoted argument as the window title, so this
                // empty title keeps the installer path from being consumed as the title; /wait
                // makes cmd.exe return only after the installer exits.
                installCommands.add("");
                installCommands.add(resourcesFolderOnDisk.resolve(fileName).toAbsolutePath().toString());
                installCommands.add("/S");
                installCommands.add("/InstallationType=JustMe");
                installCommands.add("/RegisterPython=0");
                // Requires LOCALAPPDATA to be set, because Path.of rejects null. The /D= option is
                // kept as the last argument.
                installCommands.add(String.format("/D=%s", FileTools.tryShorteningPath(installationDirectory,
                        Path.of(System.getenv("LOCALAPPDATA")), "%LOCALAPPDATA%")));
                break;
            }
            case OSX: {
                if (osArch == OSArch.ARM64) {
                    fileName = MINIFORGE_FILENAME_MACOS_ARM64;
                } else if (osArch == OSArch.x86_64) {
                    fileName = MINIFORGE_FILENAME_MACOS_X86_64;
                } else {
                    setStatus(MiniforgeStatus.ERROR);
                    throw new MiniforgeException("Operating system architecture " + osArch + " not supported");
                }
                filepathSHAsum = MINIFORGE_RESOURCE_PATH + "/macos/" + fileName;
                var macOSCommands = new ArrayList<String>();
                macOSCommands.add("ulimit");
                macOSCommands.add("-n");
                macOSCommands.add("1000000");
                // Meaningful only as shell syntax. The ulimit then applies to the installer
                // started in the same shell.
                macOSCommands.add("&&");
                macOSCommands.add(resourcesFolderOnDisk.resolve(fileName).toAbsolutePath().toString());
                macOSCommands.add("-b");
                macOSCommands.add("-p");
                macOSCommands.add(installationDirectory.toAbsolutePath().toString());
                //try formatting the commands to a shell script.
                try {
                    // The ulimit and "&&" only work as shell syntax, so the commands go into a
                    // script. If the script cannot be written, the raw list is run instead.
                    shellScript = PythonDistributionTools.formatPythonInvocationCommandsAndWriteToShellScript(macOSCommands, resourcesFolderOnDisk);
                } catch (IOException e) {
                    LogService.getRoot().log(Level.SEVERE, "Failed to create macOS installer shell script, falling back to direct installer invocation!", e);
                    installCommands = macOSCommands;
                }
                break;
            }
            default: {
                // unix
                if (osArch == OSArch.ARM64) {
                    fileName = MINIFORGE_FILENAME_LINUX_ARM64;
                } else if (osArch == OSArch.PPC64LE) {
                    fileName = MINIFORGE_FILENAME_LINUX_PPC64LE;
                } else if (osArch == OSArch.x86_64) {
                    fileName = MINIFORGE_FILENAME_LINUX_X86_64;
                } else {
                    setStatus(MiniforgeStatus.ERROR);
                    throw new MiniforgeException("Operating system architecture " + osArch + " not supported");
                }
                filepathSHAsum = MINIFORGE_RESOURCE_PATH + "/linux/" + fileName;
                installCommands.add(resourcesFolderOnDisk.resolve(fileName).toAbsolutePath().toString());
                installCommands.add("-b");
                installCommands.add("-p");
                installCommands.add(installationDirectory.toAbsolutePath().toString());
                break;
            }
        }

        // add extension
        filepathSHAsum = filepathSHAsum + ".sha256";

        String downloadUrl = String.format(MINIFORGE_DOWNLOAD_URL_TEMPLATE, MINIFORGE_VERSION, fileName);
        Path miniforgeInstallerOnDisk = resourcesFolderOnDisk.resolve(fileName);

        try (InputStream sha256Stream = MiniforgeHandler.class.getResourceAsStream(filepathSHAsum);) {
            // retrieve expected SHA256 signature
            String expectedHash;
            // A missing checksum resource is fatal. The installer is never run unverified.
            if (sha256Stream != null) {
                String sha256Content = new String(sha256Stream.readAllBytes()).trim();
                if (StringUtils.trimToNull(sha256Content) == null) {
                    setStatus(MiniforgeStatus.ERROR);
                    throw new PythonDistributionInstallationException("Cannot verify Miniforge installer, SHA256 signature empty", null);
                }
                // Checked before splitting, so a checksum file written for a different installer
                // is rejected.
                if (!sha256Content.endsWith(fileName)) {
                    setStatus(MiniforgeStatus.ERROR);
                    throw new PythonDistributionInstallationException("Cannot verify Miniforge installer, SHA256 signature does not match filename", null);
                }
                // Expects exactly "<hash><whitespace><filename>", as in "<hex>
                // Miniforge3-24.11.0-1-Linux-x86_64.sh". File names with spaces or extra lines
                // give more than two tokens and are rejected.
                String[] sha256Split = sha256Content.split("\\s+");
                if (sha256Split.length != 2) {
                    setStatus(MiniforgeStatus.ERROR);
                    throw new PythonDistributionInstallationException("Cannot verify Miniforge installer, SHA256 signature content unexpected", null);
                }
                expectedHash = sha256Split[0];
            } else {
                setStatus(MiniforgeStatus.ERROR);
                throw new PythonDistributionInstallationException("Cannot verify Miniforge installer, SHA256 signature not found", null);
            }

            // check existence and self-sustained integrity of Miniforge installer on disk
            if (Files.exists(miniforgeInstallerOnDisk)) {
                // check hash
                String hashOnDisk = new DigestUtils(DigestUtils.getSha256Digest()).digestAsHex(miniforgeInstallerOnDisk, new OpenOption[0]);
                // DigestUtils yields lowercase hex and equals is case-sensitive, so the hash in
                // the resource must be lowercase.
                if (!expectedHash.equals(hashOnDisk)) {
                    // cannot re-download in air-gapped mode, abort
                    if (PythonSDKSettings.isAirGapped()) {
                        setStatus(MiniforgeStatus.ERROR);
                        throw new PythonDistributionInstallationException("Miniforge installer has wrong SHA256 signature, cannot re-download due to air-gapped mode, aborting", null);
                    }
                    // does not match, re-download
                    LogService.getRoot().log(Level.WARNING, "Miniforge installer has wrong SHA256 signature, re-downloading..");
                    downloadInstallerAndVerifyHash(downloadUrl, miniforgeInstallerOnDisk, expectedHash);
                } else {
                    makeInstallerExecutable(miniforgeInstallerOnDisk);
                }
            } else {
                // cannot download in air-gapped mode, abort
                if (PythonSDKSettings.isAirGapped()) {
                    setStatus(MiniforgeStatus.ERROR);
                    throw new PythonDistributionInstallationException(String.format("Miniforge installer not found at %s, cannot download due to air-gapped mode, aborting", miniforgeInstallerOnDisk.toAbsolutePath()), null);
                }
                // if not yet existing, download installer from repo
                LogService.getRoot().log(Level.INFO, "Downloading Miniforge installer..");
                downloadInstallerAndVerifyHash(downloadUrl, miniforgeInstallerOnDisk, expectedHash);
            }

            // we finally have a clear installer file
            // run installer with previously determined parameters, but signal working directory to the one with the offline resources
            long start = Instant.now().toEpochMilli();

            // On macOS installCommands stays empty unless the script could not be created, so the
            // script takes precedence.
            var installationCommands = shellScript != null ? List.of(shellScript.toAbsolutePath().toString()) : installCommands;

            ExternalProcess result = ExternalProcessBuilder
                    .newBuilder()
                    .workingDir(resourcesFolderOnDisk)
                    .outputConsumer(s -> ExternalProcessTools.logShellOutput("Miniforge Installer", Level.FINER, s))
                    .errorConsumer(err -> ExternalProcessTools.logShellOutput("Miniforge Installer", Level.WARNING, err))
                    .id("Miniforge installer")
                    .command(installationCommands.toArray(String[]::new))
                    .startProcess();
            // The installer gets 10 minutes. A timeout lands in the generic catch and sets ERROR.
            Process process = result.getProcessFuture().get(10, TimeUnit.MINUTES);

            long durationInMS = Instant.now().toEpochMilli() - start;
            // Throws if the process has not terminated, which is also handled by the generic
            // catch.
            int exitCode = process.exitValue();
            if (exitCode == 0) {
                // success!!!
                if (!isMiniforgeInstalled()) {
                    setStatus(MiniforgeStatus.ERROR);
                    LogService.getRoot().log(Level.WARNING, "Failed to install Miniforge, content not there after installation");
                    throw new MiniforgeException("Failed to install Miniforge!");
                }
                // Whole seconds only, so 95,400 ms is logged as "95s".
                LogService.getRoot().log(Level.INFO, () -> String.format("Successfully installed Miniforge in %ds.", durationInMS / 1000));
            } else {
                setStatus(MiniforgeStatus.ERROR);
                LogService.getRoot().log(Level.WARNING, () -> String.format("Failed to install Miniforge, exit code %d", exitCode));
                throw new MiniforgeException("Failed to install Miniforge!");
            }
        } catch (ExecutionException e) {
            setStatus(MiniforgeStatus.ERROR);
            // Unwraps the cause so the failure from the installer process is reported, not the
            // future's wrapper.
            throw new MiniforgeException("Failed to install Miniforge!", e.getCause());
        } catch (Exception e) {
            setStatus(MiniforgeStatus.ERROR);
            throw new MiniforgeException("Failed to install Miniforge!", e);
        }
    }

    /**
     * Checks if Miniforge (via conda) configuration proves that Miniforge has already been initialized.
     * This is the case as soon as the Anaconda channels are on the system-wide deny list.
     *
     * @return {@code true} if Miniforge (via conda) is already initialized, {@code false} if not or Miniforge is not installed
     * @throws MiniforgeException
     *         In case the status is {@link MiniforgeStatus#ERROR}
     * @see MiniforgeHandler#initializeMiniforgeLocally()
     */
    public synchronized boolean isMiniforgeInitialized() throws MiniforgeException {
        // Only ERROR blocks the check. Any other status, including DISABLED, proceeds.
        if (status == MiniforgeStatus.ERROR) {
            throw new MiniforgeException("Miniforge could not be installed, cannot check initialization status");
        }
        boolean initialized;
        switch (OSTools.getOperatingSystem()) {
            case WINDOWS:
                initialized = isMiniforgeInitializedWindows();
                break;
            case OSX:
                initialized = isMiniforgeInitializedMacOS();
                break;
            default:
                initialized = isMiniforgeInitializedUnix();
                break;
        }
        // Only a positive result changes the status, to READY. False leaves it as it was.
        if (initialized) {
            setStatus(MiniforgeStatus.READY);
        }
        return initialized;
    }

    /**
     * Initializes the Miniforge base environment locally with {@code conda init},
     * restoring the shell profiles that may get changed by it, and puts the Anaconda channels on the deny list.
     *
     * @throws MiniforgeException
     *         In case the base environment could not be initialized, or the status is {@link MiniforgeStatus#ERROR}
     */
    public synchronized void initializeMiniforgeLocally() throws MiniforgeException {
        if (status == MiniforgeStatus.ERROR) {
            throw new MiniforgeException("Miniforge could not be installed, cannot initialize");
        }
        switch (OSTools.getOperatingSystem()) {
            case WINDOWS:
                initMiniforgeLocallyWindows();
                break;
            case OSX:
                initMiniforgeLocallyMacOS();
                break;
            default:
                initMiniforgeLocallyUnix();
                break;
        }
        // deny the Anaconda channels
        for (String channel : ANACONDA_CHANNELS) {
            // One conda process per URL, each limited to 10 seconds. The first failure aborts the
            // loop, leaving a partial deny list.
            changeConfig(MiniforgeConfigModifier.APPEND, CONFIG_KEY_BLACKLIST, channel);
        }
        // final check
        if (!isMiniforgeInitialized()) {
            throw new MiniforgeException("Miniforge could not be initialized");
        }
    }

    /**
     * Sets selected config preferences for Miniforge. Call this method after initializing Miniforge.
     * @throws MiniforgeException
     *         In case a config change fails
     */
    public void updateCondaConfig() throws MiniforgeException {
        changeConfig(MiniforgeConfigModifier.SET, CONFIG_KEY_SOLVER, CONFIG_VALUE_SOLVER_MAMBA);
        // Set allow-non-channel-urls for channel reachability checking
        changeConfig(MiniforgeConfigModifier.SET, CONFIG_KEY_IGNORE_UNREACHABLE_CHANNELS, "True");
    }

    /**
     * Executes {@code conda config --system modifier [arg]*} configuration change in the locally initialized Miniforge base environment.
     * Intended to be used before or after using {@link MiniforgeHandler#initializeMiniforgeLocally()} locally.
     * <p />
     * Fails in case Miniforge is not yet installed or in case there is an execution error.
     * <p />
     * In order to check if {@code conda config} worked, feel free to call {@code conda config --show}.
     *
     * @param modifier
     *         The non-{@code null} type of config modification
     * @param args
     *         The non-{@code null} list of configuration values (or also key-value pairs in case of {@link MiniforgeConfigModifier#APPEND})
     * @throws MiniforgeException
     *         In case {@code conda config} could not be executed or failed.
     */
    public void changeConfig(MiniforgeConfigModifier modifier, String... args) throws MiniforgeException {
        // The permission check runs before any argument validation or process start.
        SecurityTools.requireInternalPermission();
        ValidationUtilV2.requireNonNull(modifier, "modifier");
        ValidationUtilV2.requireNonNull(args, "args");

        try {
            // Layout: executable, "config", "--system", the modifier's argument, then args. For
            // example, APPEND with {CONFIG_KEY_BLACKLIST, url} gives six elements.
            String[] fullArgs = new String[4 + args.length];
            fullArgs[0] = getMiniforgeExecutable().toString();
            fullArgs[1] = "config";
            fullArgs[2] = "--system";
            fullArgs[3] = modifier.getArg();
            System.arraycopy(args, 0, fullArgs, 4, args.length);
            ExternalProcess result = ExternalProcessBuilder
                    .newBuilder()
                    .workingDir(getMiniforgeExecutable().getParent())
                    .outputConsumer(s -> ExternalProcessTools.logShellOutput("Miniforge config change", Level.FINER, s))
                    .errorConsumer(err -> ExternalProcessTools.logShellOutput("Miniforge config change", Level.WARNING, err))
                    .id("Miniforge Config Change")
                    .command(fullArgs)
                    .startProcess();
            // A conda config call that runs longer than 10 seconds fails with a timeout, which is
            // wrapped below.
            Process process = result.getProcessFuture().get(10, TimeUnit.SECONDS);
            int exitCode = process.exitValue();
            if (exitCode != 0) {
                throw new MiniforgeException("Miniforge config change failed: " + exitCode);
            }
            LogService.getRoot().log(Level.INFO, () -> String.format("Miniforge config change (%s) successful", Arrays.toString(args)));
        } catch (Exception e) {
            throw new MiniforgeException("Miniforge config change failed", e);
        }
    }

    /**
     * Retrieves the installation directory of this Miniforge installation.
     *
     * @return the path for installing Miniforge
     * @see PythonSDKSettings#getMiniforgeDir()
     */
    public Path getInstallationDirectory() {
        return installationDirectory;
    }

    /**
     * Retrieves the path to conda, the Miniforge executable file.
     *
     * @return the path to the conda executable
     * @see #getInstallationDirectory()
     * @see OSTools#getOperatingSystem()
     */
    public Path getMiniforgeExecutable() {
        String binDirectory;
        String executableName;
        switch (OSTools.getOperatingSystem()) {
            case WINDOWS:
                binDirectory = "condabin";
                executableName = "conda.bat";
                break;
            default:
                binDirectory = "bin";
                executableName = "conda";
                break;
        }
        Path chosenExecutable = installationDirectory.resolve(binDirectory).resolve(executableName).toAbsolutePath();
        // Only logged. The path is returned anyway, and callers such as isMiniforgeInstalled()
        // test existence themselves.
        if (!Files.exists(chosenExecutable)) {
            LogService.getRoot().log(Level.SEVERE, () -> String.format("Could not find Miniforge executable %s! Miniforge will not work!", executableName));
        }
        return chosenExecutable;
    }

    /**
     * @return Retrieve the state of the local Miniforge installation on this system.
     * Notifies any {@link MiniforgeListener} when the status changes.
     * @see #addMiniforgeListener(MiniforgeListener)
     * @see MiniforgeStatus
     */
    public MiniforgeStatus getStatus() {
        return status;
    }

    // //////////////////////////////////////
    // Utility methods
    // //////////////////////////////////////
    /**
     * Downloads Miniforge installer into the expected {@code miniforgeInstallerOnDisk} path, using the provided URL,
     * then verifies the SHA 256 passed via {@code expectedHash}.
     * Sets execute permission on Unix-based OS.
     * Does not do any checks whatsoever before downloading.
     *
     * @param downloadUrl
     *         URL of the download
     * @param miniforgeInstallerOnDisk
     *         Installation target
     * @param expectedHash
     *         expected hash value
     * @throws IOException
     *         In case of I/O issues
     * @throws PythonDistributionInstallationException
     *         In case the hash does not match
     */
    private void downloadInstallerAndVerifyHash(String downloadUrl, Path miniforgeInstallerOnDisk, String expectedHash) throws IOException, PythonDistributionInstallationException {
        // download
        try (
                ReadableByteChannel downloadChannel = Channels.newChannel(new URL(downloadUrl).openStream());
                FileOutputStream fileOutputStream = new FileOutputStream(miniforgeInstallerOnDisk.toFile());
        ) {
            // A count of Long.MAX_VALUE copies until the stream ends. A truncated download is
            // caught by the hash check below. FileOutputStream truncates any earlier file at this
            // path.
            fileOutputStream.getChannel().transferFrom(downloadChannel, 0, Long.MAX_VALUE);
        }
        // Only freshly downloaded installers are registered. An installer that was already on disk
        // and passed the hash check is not.
        TempFileTools.registerCleanup(miniforgeInstallerOnDisk);

        // compute hash of local Miniforge installer
        String hashOnDisk = new DigestUtils(DigestUtils.getSha256Digest()).digestAsHex(miniforgeInstallerOnDisk, new OpenOption[0]);
        // The mismatching file stays on disk. The next install attempt hashes it again and
        // re-downloads, unless air-gapped.
        if (!expectedHash.equals(hashOnDisk)) {
            setStatus(MiniforgeStatus.ERROR);
            // we should abort since the installation was not successful and the file might be broken
            throw new PythonDistributionInstallationException("Miniforge installer has wrong SHA256 signature after download, aborting", null);
        }
        switch (OSTools.getOperatingSystem()) {
            case OSX:
            case UNIX:
                // Replaces all permissions with owner read, write and execute. The Unix installer
                // path is the first command element and must be executable. An installer that was
                // already present keeps its own permissions, plus owner execute.
                Files.setPosixFilePermissions(miniforgeInstallerOnDisk, Set.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_EXECUTE));
                break;
            default:
                break;
        }
    }

    /**
     * Adds owner execute to an installer already on disk on Unix-based OS, if it is not executable yet.
     */
    private static void makeInstallerExecutable(Path installer) throws IOException {
        switch (OSTools.getOperatingSystem()) {
            case OSX:
            case UNIX:
                if (!Files.isExecutable(installer)) {
                    Set<PosixFilePermission> permissions = new HashSet<>(Files.getPosixFilePermissions(installer));
                    permissions.add(PosixFilePermission.OWNER_EXECUTE);
                    Files.setPosixFilePermissions(installer, permissions);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks if the current Miniforge has a high enough version as documented via the constant {@link #CONDA_REQUIRED_VERSION}.
     *
     * @return {@code false} if {@code conda --version} cannot be executed, or the currently installed conda version is too low, {@code true} otherwise
     */
    private boolean isCondaVersionHighEnough() {
        try {
            // A count of 2 matches the two consumed streams, stdout and stderr. Waiting on it
            // makes sure sb holds the full output before it is parsed. A miss after one second
            // ends up in the catch and returns false.
            CountDownLatch latch = new CountDownLatch(2);
            StringBuilder sb = new StringBuilder();
            ExternalProcess result = ExternalProcessBuilder
                    .newBuilder()
                    .workingDir(getMiniforgeExecutable().getParent())
                    .outputConsumer(s -> {
                        sb.append(s);
                        ExternalProcessTools.logShellOutput("Miniforge version check", Level.FINER, s);
                    })
                    .errorConsumer(err -> ExternalProcessTools.logShellOutput("Miniforge version check", Level.WARNING, err))
                    .awaitOutputStreamsClosing(latch)
                    .id("Miniforge Version Check")
                    .command(getMiniforgeExecutable().toString(), "--version")
                    .startProcess();
            Process process = result.getProcessFuture().get(20, TimeUnit.SECONDS);
            if (!latch.await(1, TimeUnit.SECONDS)) {
                throw new TimeoutException();
            }
            String response = sb.toString().toLowerCase();
            int exitCode = process.exitValue();
            if (exitCode != 0) {
                LogService.getRoot().log(Level.WARNING, "Miniforge version check failed: " + exitCode);
                return false;
            }

            // current conda returns smth like "conda 23.11.0"
            String curVerStr = response.replaceAll("[\\s*A-z]","");
            VersionNumber curVer = new VersionNumber(curVerStr);
            VersionNumber reqVer = new VersionNumber(CONDA_REQUIRED_VERSION);

            // For example, 24.11.0 passes and 23.11.0 fails against 24.11.0.
            return curVer.isAtLeast(reqVer);
        } catch (Exception e) {
            LogService.getRoot().log(Level.WARNING, "Failed to check Miniforge version", e);
            return false;
        }
    }

    /**
     * On Windows, first {@code conda activate} is invoked and must succeed.
     * <p />
     * Additionally the check from {@link #isMiniforgeInitializedUnix()} is run.
     *
     * @return {@code true} if Miniforge is locally initialized in Windows
     */
    private boolean isMiniforgeInitializedWindows() {
        try {
            ExternalProcess result = ExternalProcessBuilder
                    .newBuilder()
                    .workingDir(getMiniforgeExecutable().getParent())
                    .outputConsumer(s -> ExternalProcessTools.logShellOutput("Miniforge init check", Level.FINER, s))
                    .errorConsumer(err -> ExternalProcessTools.logShellOutput("Miniforge init check", Level.WARNING, err))
                    .id("Miniforge Init Check")
                    .command(getMiniforgeExecutable().toString(), "activate")
                    .startProcess();
            Process process = result.getProcessFuture().get(1, TimeUnit.MINUTES);
            int exitCode = process.exitValue();
            if (exitCode != 0) {
                LogService.getRoot().log(Level.WARNING, "Miniforge init check failed: " + exitCode);
                return false;
            }
            // Windows needs both a working activate and the deny-list check.
            return isMiniforgeInitializedUnix();
        } catch (Exception e) {
            LogService.getRoot().log(Level.WARNING, "Failed to check Miniforge initialization status", e);
            return false;
        }
    }

    private boolean isMiniforgeInitializedUnix() {
        // check whether the Anaconda channels are on the system-wide deny list
        try {
            // Same stream wait as the version check, so the full deny list is read before the
            // substring test.
            CountDownLatch latch = new CountDownLatch(2);
            StringBuilder sb = new StringBuilder();
            ExternalProcess result = ExternalProcessBuilder
                    .newBuilder()
                    .workingDir(getMiniforgeExecutable().getParent())
                    .outputConsumer(s -> {
                        sb.append(s);
                        ExternalProcessTools.logShellOutput("Miniforge init check", Level.FINER, s);
                    })
                    .errorConsumer(err -> ExternalProcessTools.logShellOutput("Miniforge init check", Level.WARNING, err))
                    .awaitOutputStreamsClosing(latch)
                    .id("Miniforge Init Check")
                    .command(getMiniforgeExecutable().toString(), "config", "--system", "--get", CONFIG_KEY_BLACKLIST)
                    .startProcess();
            Process process = result.getProcessFuture().get(20, TimeUnit.SECONDS);
            if (!latch.await(1, TimeUnit.SECONDS)) {
                throw new TimeoutException();
            }
            String response = sb.toString().toLowerCase();
            int exitCode = process.exitValue();
            if (exitCode != 0) {
                LogService.getRoot().log(Level.WARNING, "Miniforge init check failed: " + exitCode);
                return false;
            }
            // check for the Anaconda channel
            return response.contains("anaconda");
        } catch (Exception e) {
            LogService.getRoot().log(Level.WARNING, "Failed to check Miniforge initialization status", e);
            return false;
        }
    }

    private boolean isMiniforgeInitializedMacOS() {
        return isMiniforgeInitializedUnix();
    }

    private void initMiniforgeLocallyWindows() throws MiniforgeException {
        // conda init may change the auto-run of cmd.exe, which we will restore afterwards
        WindowsRegistryHelper regHelper = new WindowsRegistryHelper();
        // Read before conda init so the value can be written back afterwards.
        String prevRegValue = regHelper.readValue("Software\\Microsoft\\Command Processor", "AutoRun");

        // Backup powershell profile (5 = CSIDL of the documents folder)
        FileBackup psProfileBackup = new FileBackup(Paths.get(Shell32Util.getFolderPath(5), "WindowsPowerShell", "profile.ps1"));
        try {
            LogService.getRoot().log(Level.FINE, () -> String.format("Backing up %s as it may get changed by Miniforge", psProfileBackup.getBackupTarget()));
            psProfileBackup.backupNow();
        } catch (Exception e) {
            LogService.getRoot().log(Level.WARNING, "Failed to backup USER_HOME/Documents/WindowsPowerShell/profile.ps1 file", e);
        }

        // conda init windows
        initMiniforge();
        // restore registry value for command prompt
        try {
            // If the registry write throws, the PowerShell profile restore below is skipped,
            // because both share one try.
            regHelper.setValue("Software\\Microsoft\\Command Processor", "AutoRun", prevRegValue);
            psProfileBackup.restoreNowIfNeeded();
        } catch (Exception e) {
            LogService.getRoot().log(Level.WARNING, e, () -> String.format("Failed to restore state prior to Miniforge initialization, your system may now recognize %s as the primary Miniforge installation.", installationDirectory));
        }
    }

    /**
     * Order matters: back up the shell profiles, run conda init, then restore them. The restore
     * also runs when initMiniforge() throws, and the exception propagates afterwards.
     * /root/.bashrc is listed regardless of the current user.
     */
    private void initMiniforgeLocallyUnix() throws MiniforgeException {
        FileBackup bashProfileBackup = new FileBackup(Paths.get(System.getProperty("user.home"), ".bash_profile"));
        FileBackup bashRCUserBackup = new FileBackup(Paths.get(System.getProperty("user.home"), ".bashrc"));
        FileBackup bashRCBackup = new FileBackup(Paths.get("/root", ".bashrc"));
        FileBackup zshRCUserBackup = new FileBackup(Paths.get(System.getProperty("user.home"), ".zshrc"));
        Set<FileBackup> fileBackups = new HashSet<>(4);
        fileBackups.add(bashProfileBackup);
        fileBackups.add(bashRCUserBackup);
        fileBackups.add(bashRCBackup);
        fileBackups.add(zshRCUserBackup);

        // backup
        doBackup(fileBackups);

        // conda init / activating the base environment
        try {
            initMiniforge();
        } finally {
            // restore backups
            restoreBackup(fileBackups);
        }
    }

    private void initMiniforgeLocallyMacOS() throws MiniforgeException {
        initMiniforgeLocallyUnix();
    }

    private static void doBackup(Set<FileBackup> fileBackups) {
        // backup all
        for (FileBackup backup : fileBackups) {
            try {
                LogService.getRoot().log(Level.FINE, () -> String.format("Backing up %s as it may get changed by Miniforge", backup.getBackupTarget()));
                // A missing profile raises FileNotFoundException and is skipped silently. Other
                // failures are only logged, and init still proceeds without that backup.
                backup.backupNow();
            } catch (FileNotFoundException e) {
                // the file has not been found
            } catch (Exception e) {
                LogService.getRoot().log(Level.WARNING, e, () -> String.format("Failed to backup %s file", backup.getBackupTarget().toString()));
            }
        }
    }
    private void restoreBackup(Set<FileBackup> fileBackups) {
        for (FileBackup backup : fileBackups) {
            try {
                backup.restoreNowIfNeeded();
            } catch (Exception e) {
                LogService.getRoot().log(Level.WARNING, e, () -> String.format("Failed to restore state (%s) prior to Miniforge initialization, your system may now recognize %s as the primary Miniforge installation.", backup.getBackupTarget(), installationDirectory));
            }
        }
    }
    /**
     * Runs conda init with a one-minute limit. A nonzero exit is rethrown, wrapped once more by
     * the catch below.
     */
    private void initMiniforge() throws MiniforgeException {
        try {
            ExternalProcess result = ExternalProcessBuilder
                    .newBuilder()
                    .workingDir(getMiniforgeExecutable().getParent())
                    .outputConsumer(s -> ExternalProcessTools.logShellOutput("Miniforge init", Level.INFO, s))
                    .errorConsumer(err -> ExternalProcessTools.logShellOutput("Miniforge init", Level.WARNING, err))
                    .id("Miniforge Init")
                    .command(getMiniforgeExecutable().toString(), "init")
                    .startProcess();
            Process process = result.getProcessFuture().get(1, TimeUnit.MINUTES);
            int exitCode = process.exitValue();
            if (exitCode == 0) {
                // success!!!
                LogService.getRoot().log(Level.INFO, "Miniforge init successful");
            } else {
                throw new MiniforgeException("Miniforge init failed: " + exitCode);
            }
        } catch (Exception e) {
            throw new MiniforgeException("Miniforge init failed", e);
        }
    }

    /**
     * Notifies only on a real change, so repeated ERROR settings on one failure path send one
     * event.
     */
    private void setStatus(MiniforgeStatus newStatus) {
        if (status != newStatus) {
            status = newStatus;
            notifyAllListeners(newStatus);
            LogService.getRoot().log(Level.FINE, () -> String.format("Miniforge is now in state: %s", newStatus));
        }
    }

    private void notifyAllListeners(MiniforgeStatus newStatus) {
        // Iterating a synchronizedList needs a manual lock on the list itself; otherwise a
        // concurrent add or remove can throw ConcurrentModificationException.
        synchronized (listenerList) {
            notifyListeners(listenerList, newStatus);
        }
    }

    private void notifyListeners(List<MiniforgeListener> listenerList, MiniforgeStatus newStatus) {
        for (MiniforgeListener listener : listenerList) {
            // Each listener gets its own task. Because the Future from submit is discarded, an
            // exception thrown by a listener is swallowed and does not stop the others.
            notifyListener(() -> listener.miniforgeStatusChanged(newStatus));
        }
    }

    /**
     * submit is rejected only once the executor has been shut down. The event is then logged and
     * dropped.
     */
    private void notifyListener(Runnable r) {
        try {
            listenerNotificationService.submit(r);
        } catch (RejectedExecutionException e) {
            LogService.getRoot().log(Level.WARNING, "Failed to notify listener about Miniforge event", e);
        }
    }

}
