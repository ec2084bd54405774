package com.lanveto.ai.pel.python.settings;

import com.lanveto.ai.pel.python.bridge.CommunicationMode;
import com.lanveto.ai.pel.python.bridge.DataExchangeMode;
import com.lanveto.ai.pel.python.exception.PythonSDKException;
import com.lanveto.ai.pel.util.FileTools;
import com.lanveto.ai.pel.util.OSTools;
import com.solrevex.settings.Settings;
import com.solrevex.tools.LogService;
import com.solrevex.tools.SystemInfoUtilities;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;

/**
 * Settings and properties regarding Python Script execution.
 */
public enum PythonSDKSettings {

    /**
     * This enum has no constants. It only holds static state and cannot be instantiated.
     */
    ;

    /**
     * The method is synchronized and that lock is reentrant. A second thread therefore blocks and
     * then runs its own update, and UPDATING only skips a nested call from the same thread.
     * INITIALIZED is never reset once set.
     */
    private static final AtomicBoolean UPDATING = new AtomicBoolean(false);
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);

    private static long pyServerIdleShutdown;
    private static int pyServerMinPort;
    private static int pyServerMaxPort;
    private static boolean airGapped;
    private static boolean miniforgeEnabled;
    private static boolean miniforgeEnvValidationDisabled;
    private static boolean pyDistRegistrationSkipped;
    private static boolean pyForceSynchronousLoading;
    private static Path resourceRootDir;
    private static Path distRootDir;
    private static Path miniforgeDir;
    private static Path miniforgeFakeHomeDir;
    private static PythonDebugMode debugMode;
    private static boolean onCloud;

    /**
     * Must be called at least once by callers of any getter function to force settings to be updated - can be called
     * multiple times if there is a need to be sure that settings are up-to-date - calling this method logs the
     * found settings and reports invalid directory settings via an exception.
     *
     * @throws PythonSDKException if an error occurred
     */
    public static synchronized void updateSettings() throws PythonSDKException {
        // Skip the update if another update is already running
        if (UPDATING.compareAndSet(false, true)) {
            try {
                LogService.getRoot().log(Level.FINE, "Started Python settings update");
                // Every value comes from getSettingAsString. The library setting is read first,
                // then the system property, then the environment variable.
                String debugModeString = getSettingAsString("pysdk.debugMode",
                        "pysdk.debugMode", "PYSDK_DEBUG_MODE");
                // A missing or blank value means NONE. Any other value is passed to parseDebugMode
                // as is.
                if (StringUtils.trimToNull(debugModeString) == null) {
                    debugMode = PythonDebugMode.NONE;
                } else {
                    debugMode = PythonDebugMode.parseDebugMode(debugModeString);
                }
                // parseBoolean yields true only for "true", ignoring case. null, blank and any
                // other text give false.
                onCloud = Boolean.parseBoolean(getSettingAsString("pysdk.onCloud",
                        "pysdk.onCloud", "PYSDK_ON_CLOUD"));
                // Ports and the idle shutdown time are set before any directory handling. They are
                // therefore current even if a directory setting throws below.
                initPyServerPorts();
                initPyServerIdleShutdown();
                airGapped = Boolean.parseBoolean(getSettingAsString("pysdk.pel.airGapped",
                        "pysdk.pel.airGapped", "PYSDK_PEL_AIR_GAPPED"));
                // onCloud is read first because it overrides air-gapped mode, Miniforge usage and
                // Miniforge env validation.
                if (onCloud && airGapped) {
                    LogService.getRoot().log(Level.WARNING, "Python SDK Air-Gapped mode cannot be enabled on cloud infrastructure"
                            + " - disabling Air-Gapped mode");
                    airGapped = false;
                }
                // The setting is a disable flag, so leaving it unset enables Miniforge off the
                // cloud.
                miniforgeEnabled = !Boolean.parseBoolean(getSettingAsString("pysdk.pel.disableMiniforge",
                        "pysdk.pel.disableMiniforge", "PYSDK_PEL_DISABLE_MINIFORGE"));
                if (onCloud && miniforgeEnabled) {
                    LogService.getRoot().log(Level.WARNING, "Python SDK Miniforge usage cannot be enabled on cloud infrastructure"
                            + " - disabling Miniforge features");
                    miniforgeEnabled = false;
                }
                miniforgeEnvValidationDisabled = Boolean.parseBoolean(
                        getSettingAsString("pysdk.pel.miniforgeDisableEnvValidation",
                        "pysdk.pel.miniforgeDisableEnvValidation",
                                "PYSDK_PEL_MINIFORGE_DISABLE_ENV_VALIDATION"));
                // On cloud env validation is always disabled
                if (onCloud && !miniforgeEnvValidationDisabled) {
                    LogService.getRoot().log(Level.WARNING, "Miniforge environment validation cannot be enabled on cloud infrastructure"
                            + " - disabling Miniforge environment validation");
                    miniforgeEnvValidationDisabled = true;
                }
                String miniforgeDirString = getSettingAsString("pysdk.pel.miniforgeDir",
                        "pysdk.pel.miniforgeDir", "PYSDK_PEL_MINIFORGE_DIR");
                String miniforgeFakeHomeDirString = getSettingAsString("pysdk.pel.miniforgeFakeHomeDir",
                        "pysdk.pel.miniforgeFakeHomeDir", "PYSDK_PEL_MINIFORGE_FAKE_HOME_DIR");
                pyDistRegistrationSkipped = Boolean.parseBoolean(getSettingAsString("pysdk.pel.skipPythonDistRegistration",
                        "pysdk.pel.skipPythonDistRegistration", "PYSDK_PEL_SKIP_DIST_REGISTRATION"));
                pyForceSynchronousLoading = Boolean.parseBoolean(getSettingAsString("pysdk.pel.forceSynchronousLoading",
                        "pysdk.pel.forceSynchronousLoading", "PYSDK_PEL_FORCE_SYNCHRONOUS_LOADING"));
                String pyDistLocationString = getSettingAsString("pysdk.pel.distLoc",
                        "pysdk.pel.distLoc", "PYSDK_PEL_DIST_LOC");
                String pyResourceLocationString = getSettingAsString("pysdk.pel.resourceLoc",
                        "pysdk.pel.resourceLoc", "PYSDK_PEL_RESOURCE_LOC");

                // Only use the settings to set the distribution/resource root directory if they are valid - fail
                // if invalid settings were found - if unset use default locations

                // If no distribution directory is set: Use default location
                if (StringUtils.trimToNull(pyDistLocationString) != null) {
                    // A missing path is created as a side effect of reading the settings. An
                    // existing regular file fails the isDirectory check. A throw here aborts the
                    // update, and fields handled after this point keep their previous values, or
                    // null on the first run.
                    try {
                        Path distParentPath = Paths.get(pyDistLocationString);
                        if (!Files.exists(distParentPath)) {
                            Files.createDirectories(distParentPath);
                        }
                        if (!Files.isDirectory(distParentPath)) {
                            throw new PythonSDKException(String.format("Failed to use setting/property/env-var with value '%s'"
                                    + " to set the Python distribution lookup directory, path is not a directory",
                                    pyDistLocationString));
                        }
                        distRootDir = distParentPath;
                    } catch (InvalidPathException e) {
                        throw new PythonSDKException(String.format("Failed to use setting/property/env-var with value '%s'"
                                + " to set the Python distribution parent directory, invalid path", pyDistLocationString));
                    } catch (IOException e) {
                        throw new PythonSDKException(String.format("Failed to use setting/property/env-var with value '%s'"
                                + " to set the Python distribution parent directory, path is not a directory", pyDistLocationString));
                    }
                } else {
                    distRootDir = FileTools.getPyDistDefaultRootDirectory();
                }

                // If no resource directory is set: Use default location
                if (StringUtils.trimToNull(pyResourceLocationString) != null) {
                    // Same rule as the distribution directory: create it if missing, then require
                    // a directory.
                    try {
                        Path resourcePath = Paths.get(pyResourceLocationString);
                        if (!Files.exists(resourcePath)) {
                            Files.createDirectories(resourcePath);
                        }
                        if (!Files.isDirectory(resourcePath)) {
                            throw new PythonSDKException(String.format("Failed to use setting/property/env-var with value '%s'"
                                    + " to set the Python resource directory, path is not a directory", resourcePath));
                        }
                        resourceRootDir = resourcePath;
                    } catch (InvalidPathException e) {
                        throw new PythonSDKException(String.format("Failed to use setting/property/env-var with value '%s'"
                                + " to set the Python resource directory, invalid path", pyResourceLocationString));
                    } catch (IOException e) {
                        throw new PythonSDKException(String.format("Failed to use setting/property/env-var with value '%s'"
                                + " to set the Python resource directory, could not create directory", pyResourceLocationString));
                    }
                } else {
                    resourceRootDir = FileTools.getPyResourceDefaultRootDirectory();
                }

                // If no miniforge directory is set: Use default location
                if (StringUtils.trimToNull(miniforgeDirString) != null) {
                    // This block runs even when Miniforge is disabled, so a configured path is
                    // still created and checked.
                    try {
                        Path miniforgeDirPath = Paths.get(miniforgeDirString);
                        if (!Files.exists(miniforgeDirPath)) {
                            Files.createDirectories(miniforgeDirPath);
                        }
                        if (!Files.isDirectory(miniforgeDirPath)) {
                            throw new PythonSDKException(String.format("Failed to use setting/property/env-var with value '%s'"
                                    + " to set the Miniforge directory, path is not a directory", miniforgeDirPath));
                        }
                        miniforgeDir = miniforgeDirPath;
                    } catch (InvalidPathException e) {
                        throw new PythonSDKException(String.format("Failed to use setting/property/env-var with value '%s'"
                                + " to set the Miniforge directory, invalid path", miniforgeDirString));
                    } catch (IOException e) {
                        throw new PythonSDKException(String.format("Failed to use setting/property/env-var with value '%s'"
                                + " to set the Miniforge directory, could not create directory", miniforgeDirString));
                    }
                } else {
                    miniforgeDir = FileTools.getMiniforgeDefaultDirectory();
                }

                // If no miniforge fake home directory is set and we are not on windows: Use default location
                if (OSTools.getOperatingSystem() != SystemInfoUtilities.OperatingSystem.WINDOWS) {
                    if (StringUtils.trimToNull(miniforgeFakeHomeDirString) != null) {
                        try {
                            Path miniforgeFakeHomeDirPath = Paths.get(miniforgeFakeHomeDirString);
                            if (!Files.exists(miniforgeFakeHomeDirPath)) {
                                Files.createDirectories(miniforgeFakeHomeDirPath);
                            }
                            if (!Files.isDirectory(miniforgeFakeHomeDirPath)) {
                                throw new PythonSDKException(String.format("Failed to use setting/property/env-var with value '%s'"
                                        + " to set the Miniforge fake home directory, path is not a directory", miniforgeFakeHomeDirPath));
                            }
                            miniforgeFakeHomeDir = miniforgeFakeHomeDirPath;
                        } catch (InvalidPathException e) {
                            throw new PythonSDKException(String.format("Failed to use setting/property/env-var with value '%s'"
                                    + " to set the Miniforge fake home directory, invalid path", miniforgeFakeHomeDirString));
                        } catch (IOException e) {
                            throw new PythonSDKException(String.format("Failed to use setting/property/env-var with value '%s'"
                                    + " to set the Miniforge fake home directory, could not create directory", miniforgeFakeHomeDirString));
                        }
                    } else {
                        miniforgeFakeHomeDir = FileTools.getMiniforgeFakeHomeDefaultDirectory();
                    }
                }

                // Log found settings
                if (onCloud) {
                    LogService.getRoot().log(Level.INFO, "Python SDK is running on cloud infrastructure");
                }
                if (airGapped) {
                    LogService.getRoot().log(Level.INFO, "Set Python distribution to air-gapped mode");
                }
                if (miniforgeEnabled) {
                    LogService.getRoot().log(Level.INFO, () -> String.format("Set Miniforge directory to %s", miniforgeDir));
                    if (OSTools.getOperatingSystem() != SystemInfoUtilities.OperatingSystem.WINDOWS) {
                        LogService.getRoot().log(Level.INFO, () -> String.format("Set Miniforge fake home directory to %s", miniforgeFakeHomeDir));
                    }
                } else {
                    LogService.getRoot().log(Level.INFO, "Disabled Python distribution Miniforge usage");
                }
                if (miniforgeEnvValidationDisabled) {
                    LogService.getRoot().log(Level.INFO, "Disabled Miniforge detailed distribution validation");
                }
                if (pyDistRegistrationSkipped) {
                    LogService.getRoot().log(Level.INFO, "Skipping Python distribution registration - Python extensions will be loaded "
                            + "and register their operators, but cannot run!");
                }
                if (pyForceSynchronousLoading) {
                    LogService.getRoot().log(Level.INFO, "Loading Python extensions & distributions synchronously - Plugin init might take a long time");
                }
                // Directories are logged only off the cloud, because their getters return the
                // "null" path on the cloud.
                if (!onCloud) {
                    LogService.getRoot().log(Level.INFO, () -> String.format("Set Python resource lookup directory to %s", resourceRootDir));
                    LogService.getRoot().log(Level.INFO, () -> String.format("Set Python distribution lookup directory to %s", distRootDir));
                }
                LogService.getRoot().log(Level.INFO, () -> String.format("Set Python SDK debug mode to %s", debugMode));
            } finally {
                LogService.getRoot().log(Level.FINE, "Finished Python settings update");
                // These run in finally, so even a failed update marks settings as initialized and
                // lets later updates run. After a failure, getters return whatever was set before
                // the exception.
                INITIALIZED.set(true);
                UPDATING.set(false);
            }
        }
    }

    /**
     * @return true, if settings were initialized at least once (by calling updateSettings)
     */
    public static boolean isInitialized() {
        return INITIALIZED.get();
    }

    /**
     * Gets the python process idle shutdown time in seconds.
     *
     * @return python process idle shutdown time in seconds.
     */
    public static long getPythonServerIdleShutdown() {
        // Every getter below throws IllegalStateException until updateSettings has finished at
        // least once.
        verifyInitialization();
        return pyServerIdleShutdown;
    }

    /**
     * Gets the minimal used port for all python processes.
     *
     * @return minimal used port for all python processes.
     */
    public static int getPythonServerMinPort() {
        verifyInitialization();
        return pyServerMinPort;
    }

    /**
     * Gets the maximum used port for all python processes.
     *
     * @return maximum used port for all python processes.
     */
    public static int getPythonServerMaxPort() {
        verifyInitialization();
        return pyServerMaxPort;
    }

    /**
     * Flag indicating whether Python SDK is running in air-gapped mode.
     *
     * @return air-gapped mode flag
     */
    public static boolean isAirGapped() {
        verifyInitialization();
        return airGapped;
    }

    /**
     * Flag indicating whether the usage of Miniforge is enabled within the Python SDK.
     *
     * @return Flag indicating whether the usage of Miniforge is enabled within the Python SDK
     */
    public static boolean isMiniforgeEnabled() {
        verifyInitialization();
        return miniforgeEnabled;
    }

    /**
     * Flag indicating whether Miniforge detailed environment validation is deactivated.
     *
     * @return Flag indicating whether Miniforge detailed environment validation is deactivated
     */
    public static boolean isMiniforgeEnvValidationDisabled() {
        verifyInitialization();
        return miniforgeEnvValidationDisabled;
    }

    /**
     * @return True, if distribution registration is skipped
     */
    public static boolean isPyDistRegistrationSkipped() {
        verifyInitialization();
        return pyDistRegistrationSkipped;
    }

    /**
     * @return True, if plugin initialization should load Python resource/dist directories synchronously
     */
    public static boolean isPyForceSynchronousLoading() {
        verifyInitialization();
        return pyForceSynchronousLoading;
    }

    /**
     * DO NOT USE IF RUNNING ON CLOUD INFRA -> DUMMY DIRECTORY "NULL" if on cloud infra
     *
     * @return Python distribution lookup directory
     */
    public static Path getPythonDistLookupDir() {
        verifyInitialization();
        // On the cloud this returns the relative path "null", never a Java null. That path does
        // not point to the configured directory.
        return onCloud ? Paths.get("null") : distRootDir;
    }

    /**
     * DO NOT USE IF RUNNING ON CLOUD INFRA -> DUMMY DIRECTORY "NULL" if on cloud infra
     *
     * @return Python resources lookup directory
     */
    public static Path getPythonArchiveLookupDir() {
        verifyInitialization();
        return onCloud ? Paths.get("null") : resourceRootDir;
    }

    /**
     * Retrieves the directory under which Miniforge will run and create the required folders.
     * 
     * If a user requests the Miniforge directory while Miniforge is deactivated
     * for Python SDK, a dummy path "null" will be returned.
     * As Miniforge is always deactivated on cloud, this method will also return "null" there.
     *
     * @return The directory under which the Miniforge installation executable will run
     */
    public static Path getMiniforgeDir() {
        verifyInitialization();
        return miniforgeEnabled ? miniforgeDir : Paths.get("null");
    }

    /**
     * Retrieves the directory containing all directories for each Conda environment
     * created by this instance of the SDK.
     * <p>
     * This path will only be located on on-prem infrastructure. On cloud infrastructure or if Miniforge is
     * disabled a dummy Path ("null") will be returned.
     *
     * @return The directory under which Miniforge will create a new directory for each new Conda environment
     */
    public static Path getMiniforgeEnvDir() {
        verifyInitialization();
        // Example: a Miniforge directory of /opt/mf gives /opt/mf/envs.
        return miniforgeEnabled && !onCloud ? miniforgeDir.resolve("envs") : Paths.get("null");
    }

    /**
     * Retrieves the directory for the Miniforge fake home directory. This directory will be set
     * as home for the user running Miniforge.
     *
     * <br/>UNIX systems only!<br/>
     *
     * If a user requests the Miniforge fake home directory on Windows, or if Miniforge is disabled
     * or cloud is detected, this method will return a dummy path "null".
     *
     * @return The home directory for the user running Miniforge, or "null" if not available
     */
    public static Path getMiniforgeFakeHomeDir() {
        verifyInitialization();
        // The operating system is checked on every call, not taken from the value seen during
        // updateSettings.
        if (miniforgeEnabled && OSTools.getOperatingSystem() != SystemInfoUtilities.OperatingSystem.WINDOWS && !onCloud) {
            return miniforgeFakeHomeDir;
        }
        return Paths.get("null");
    }

    /**
     * @return The debug mode this settings instance enforces
     */
    public static PythonDebugMode getDebugMode() {
        verifyInitialization();
        return debugMode;
    }

    /**
     * @return whether the Python SDK is running on cloud infrastructure or not
     */
    public static boolean isOnCloud() {
        verifyInitialization();
        return onCloud;
    }

    /**
     * Returns the global communication mode override from the settings.
     *
     * @return the global communication mode override, or {@code null} if unset or invalid
     */
    public static CommunicationMode getGlobalCommunicationModeOverride() {
        // This method does not require updateSettings. It reads the setting on every call, with no
        // system property or environment variable fallback.
        String commModeSetting = Settings.getSetting("python_sdk.communication_mode.override");
        if (commModeSetting == null) {
            return null;
        }
        try {
            // valueOf is case-sensitive and does not trim, so the value must match a constant name
            // exactly.
            return CommunicationMode.valueOf(commModeSetting);
        } catch (IllegalArgumentException e) {
            LogService.getRoot().log(Level.WARNING, () -> "Invalid communication mode override: " + commModeSetting);
        }
        // An invalid value is logged and then treated the same as an unset one.
        return null;
    }

    /**
     * Returns the global data exchange mode override from the settings.
     *
     * @return the global data exchange mode override, or {@code null} if unset or invalid
     */
    public static DataExchangeMode getGlobalDataExchangeModeOverride() {
        String dataExModeSetting = Settings.getSetting("python_sdk.data_exchange_mode.override");
        if (dataExModeSetting == null) {
            return null;
        }
        try {
            return DataExchangeMode.valueOf(dataExModeSetting);
        } catch (IllegalArgumentException e) {
            LogService.getRoot().log(Level.WARNING, () -> "Invalid data exchange mode override: " + dataExModeSetting);
        }
        return null;
    }


    /**
     * IllegalStateException is unchecked, so getter callers are not forced to handle it.
     */
    private static void verifyInitialization() throws IllegalStateException {
        if (!INITIALIZED.get()) {
            throw new IllegalStateException("Must call updateSettings() at least once!");
        }
    }

    /**
     * The value is in seconds. Blank or unparsable input falls back to 300. The blank check trims
     * but the parse does not, so a padded number like " 60" also falls back to 300. Zero or
     * negative numbers are kept as parsed.
     */
    private static void initPyServerIdleShutdown() {
        String idleShutdownString = getSettingAsString("pysdk.pel.server.idleShutdown",
                "pysdk.pel.server.idleShutdown", "PYSDK_PEL_SERVER_IDLE_SHUTDOWN");
        if (StringUtils.trimToNull(idleShutdownString) == null) {
            pyServerIdleShutdown = PythonSDKSettingsConstants.DEFAULT_PY_SERVER_IDLE_SHUTDOWN;
        } else {
            try {
                pyServerIdleShutdown = Long.parseLong(idleShutdownString);
            } catch (NumberFormatException e) {
                LogService.getRoot().log(Level.WARNING, "Invalid python server idle shutdown in seconds: " + idleShutdownString
                        + ". Using default.");
                pyServerIdleShutdown = PythonSDKSettingsConstants.DEFAULT_PY_SERVER_IDLE_SHUTDOWN;
            }
        }
        LogService.getRoot().log(Level.FINE, () -> "Setting python server idle shutdown in seconds to: " + pyServerIdleShutdown);
    }

    private static void initPyServerPorts() {
        String pyServerMinPortString = getSettingAsString("pysdk.pel.server.minPort",
                "pysdk.pel.server.minPort", "PYSDK_PEL_SERVER_MIN_PORT");
        // The minimum defaults to 8479 when the value is blank, unparsable or below 1024.
        if (portValid(pyServerMinPortString)) {
            pyServerMinPort = Integer.parseInt(pyServerMinPortString);
        } else {
            pyServerMinPort = PythonSDKSettingsConstants.DEFAULT_PY_SERVER_MIN_PORT;
        }
        LogService.getRoot().log(Level.FINE, () -> "Setting minimal python server port to: " + pyServerMinPort);

        // The maximum is resolved after the minimum so the comparison uses the final minimum. A
        // missing, invalid or too-small maximum becomes the minimum plus 20, for example 8479
        // gives 8499.
        String pyServerMaxPortString = getSettingAsString("pysdk.pel.server.maxPort",
                "pysdk.pel.server.maxPort", "PYSDK_PEL_SERVER_MAX_PORT");
        if (portValid(pyServerMaxPortString)) {
            pyServerMaxPort = Integer.parseInt(pyServerMaxPortString);
            if (pyServerMaxPort < pyServerMinPort) {
                LogService.getRoot().log(Level.WARNING, () -> "Invalid maximal python server port: " + pyServerMaxPort
                        + ". Port must be >= minimal port " + pyServerMinPort);
                pyServerMaxPort = pyServerMinPort + 20;
            }
        } else {
            pyServerMaxPort = pyServerMinPort + 20;
        }
        LogService.getRoot().log(Level.FINE, () -> "Setting maximal python server port to: " + pyServerMaxPort);
    }

    /**
     * Returns false for blank, unparsable or below-1024 values. Only the last two log a warning.
     */
    private static boolean portValid(String portString) {
        if (StringUtils.trimToNull(portString) != null) {
            try {
                int port = Integer.parseInt(portString);
                if (port < PythonSDKSettingsConstants.MIN_ALLOWED_PORT) {
                    LogService.getRoot().log(Level.WARNING, () -> "Invalid python server port: " + portString
                            + ". Port must be >= 1024. Using default.");
                    return false;
                }
                return true;
            } catch (NumberFormatException e) {
                LogService.getRoot().log(Level.WARNING, () -> "Invalid python server port: " + portString + ". Using default.");
                return false;
            }
        }
        return false;
    }

    /**
     * The first source whose value is not blank wins. The result is null when nothing is set, and
     * a blank environment value is returned as is, so callers apply trimToNull themselves.
     */
    private static String getSettingAsString(String settingKey, String sysPropKey, String envVarKey) {
        String valueString = Settings.getSetting("altair-library", settingKey);
        if (StringUtils.trimToNull(valueString) == null) {
            valueString = System.getProperty(sysPropKey);
        }
        if (StringUtils.trimToNull(valueString) == null) {
            valueString = System.getenv(envVarKey);
        }
        return valueString;
    }

}
