/*
 * Reads the Python SDK configuration into static fields and serves it through getters.
 * updateSettings resolves each value from the application settings, then a JVM system property,
 * then an environment variable. It parses the value, falls back to a default where the value is
 * unset or invalid, creates any configured directory that does not exist yet, and logs the
 * outcome. Every getter backed by those fields calls verifyInitialization first, so updateSettings
 * must have run at least once before them. The chaining and mode-override getters instead read the
 * settings store directly on each call and need no initialization.
 */
package com.lanveto.ai.pel.python.settings;

import static com.lanveto.ai.pel.python.settings.PythonSDKSettingsConstants.*;

import com.lanveto.ai.pel.python.bridge.CommunicationMode;
import com.lanveto.ai.pel.python.bridge.DataExchangeMode;
import com.lanveto.ai.pel.python.exception.PythonSDKException;
import com.lanveto.ai.pel.util.FileTools;
import com.solrevex.settings.Settings;
import com.solrevex.tools.LogService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;

/**
 * Static holder for the Python SDK settings.
 */
public enum PythonSDKSettings {
    /**
     * An enum with no constants cannot be instantiated, so the type serves only as a holder for
     * static state and methods.
     */
    ;

    /**
     * True only while the body of updateSettings is running.
     */
    private static final AtomicBoolean UPDATING = new AtomicBoolean(false);
    /**
     * Becomes true when the first updateSettings call finishes, even one that ended with an
     * exception, and never goes back to false.
     */
    private static final AtomicBoolean INITIALIZED = new AtomicBoolean(false);

    /**
     * Idle time in seconds, going by the log text; set by initPyServerIdleShutdown.
     */
    private static long pyServerIdleShutdown;
    private static int pyServerMinPort;
    private static int pyServerMaxPort;
    private static boolean airGapped;
    private static boolean miniforgeEnabled;
    private static boolean miniforgeEnvValidationDisabled;
    private static boolean pyDistRegistrationSkipped;
    private static boolean pyForceSynchronousLoading;
    /**
     * Each of these directories is either the configured path, created when missing, or the
     * default from FileTools.
     */
    private static Path resourceRootDir;
    private static Path distRootDir;
    private static Path miniforgeDir;
    private static PythonDebugMode debugMode;

    /**
     * (Re-)reads all settings from the settings, system properties and environment variables.
     */
    public static synchronized void updateSettings() throws PythonSDKException {

        // Because the method is synchronized, other threads wait for the lock instead of seeing
        // UPDATING set, so only a nested call on the updating thread finds it true and returns
        // without doing anything.
        if (UPDATING.compareAndSet(false, true)) {

            try {
                LogService.getRoot().log(Level.FINE, "Started Python settings update");
                // Debug mode
                String debugModeString = getSettingAsString(SETTING_DEBUG_MODE, PROPERTY_DEBUG_MODE, ENV_DEBUG_MODE);

                // A blank value means NONE; otherwise the untrimmed text goes to parseDebugMode,
                // which also maps anything that is not an exact constant name, such as 'operator'
                // or ' ALL', to NONE.
                if (StringUtils.trimToNull(debugModeString) == null) {
                    debugMode = PythonDebugMode.NONE;
                } else {
                    debugMode = PythonDebugMode.parseDebugMode(debugModeString);
                }

                // Load constants for port range and timeout
                initPyServerPorts();
                initPyServerIdleShutdown();

                // Set air gap, Miniforge usage and dist lookup & install settings
                airGapped = Boolean.parseBoolean(getSettingAsString(SETTING_PY_AIR_GAPPED, PROPERTY_PY_AIR_GAPPED, ENV_PY_AIR_GAPPED));
                // Boolean.parseBoolean gives true only for 'true' in any letter case and false for
                // null, so Miniforge stays enabled unless the disable flag is explicitly true, and
                // every other flag here defaults to off.
                miniforgeEnabled = !Boolean.parseBoolean(getSettingAsString(SETTING_PY_DISABLE_MINIFORGE, PROPERTY_PY_DISABLE_MINIFORGE, ENV_PY_DISABLE_MINIFORGE));
                miniforgeEnvValidationDisabled = Boolean.parseBoolean(getSettingAsString(SETTING_PY_MINIFORGE_DISABLE_ENV_VAL, PROPERTY_PY_MINIFORGE_DISABLE_ENV_VAL, ENV_PY_MINIFORGE_DISABLE_ENV_VAL));
                // The directory strings are only collected here and are validated further down,
                // after all boolean flags are already stored.
                String miniforgeDirString = getSettingAsString(SETTING_PY_MINIFORGE_DIR, PROPERTY_PY_MINIFORGE_DIR, ENV_PY_MINIFORGE_DIR);
                pyDistRegistrationSkipped = Boolean.parseBoolean(getSettingAsString(SETTING_PY_SKIP_DIST_REG, PROPERTY_PY_SKIP_DIST_REG, ENV_PY_SKIP_DIST_REG));
                pyForceSynchronousLoading = Boolean.parseBoolean(getSettingAsString(SETTING_PY_FORCE_SYNCHRONOUS_LOADING, PROPERTY_PY_FORCE_SYNCHRONOUS_LOADING, ENV_PY_FORCE_SYNCHRONOUS_LOADING));
                String pyDistLocationString = getSettingAsString(SETTING_PY_DIST_LOCATION, PROPERTY_PY_DIST_LOCATION, ENV_PY_DIST_LOCATION);
                String pyResourceLocationString = getSettingAsString(SETTING_PY_RESOURCE_LOCATION, PROPERTY_PY_RESOURCE_LOCATION, ENV_PY_RESOURCE_LOCATION);
                // Blank means unset. A configured path that does not exist is created with all its
                // parents, and one that exists but is not a directory aborts the update with
                // PythonSDKException.
                if (StringUtils.trimToNull(pyDistLocationString) != null) {
                    // Set dist location
                    try {
                        Path distParentPath = Paths.get(pyDistLocationString);
                        if (!Files.exists(distParentPath)) {
                            Files.createDirectories(distParentPath);
                        }
                        if (!Files.isDirectory(distParentPath)) {
                            throw new PythonSDKException(String.format("Failed to use setting/property/env-var with value '%s' to set the Python distribution lookup directory, path is not a directory", pyDistLocationString));
                        }
                        distRootDir = distParentPath;
                    } catch (InvalidPathException e) {
                        // Paths.get throws this for text the file system cannot represent as a
                        // path.
                        throw new PythonSDKException(String.format("Failed to use setting/property/env-var with value '%s' to set the Python distribution parent directory, invalid path", pyDistLocationString));
                    } catch (IOException e) {
                        // Of the calls in this block, only createDirectories throws IOException.
                        throw new PythonSDKException(String.format("Failed to use setting/property/env-var with value '%s' to set the Python distribution parent directory, path is not a directory", pyDistLocationString));
                    }
                } else {
                    // Not set, use default
                    distRootDir = FileTools.getPyDistDefaultRootDirectory();
                }

                // Follows the same steps as the distribution directory: create the path if
                // missing, reject non-directories, and take the FileTools default when blank.
                if (StringUtils.trimToNull(pyResourceLocationString) != null) {
                    // Set resource location
                    try {
                        Path resourcePath = Paths.get(pyResourceLocationString);
                        if (!Files.exists(resourcePath)) {
                            Files.createDirectories(resourcePath);
                        }
                        if (!Files.isDirectory(resourcePath)) {
                            throw new PythonSDKException(String.format("Failed to use setting/property/env-var with value '%s' to set the Python resource directory, path is not a directory", resourcePath));
                        }
                        resourceRootDir = resourcePath;
                    } catch (InvalidPathException e) {
                        throw new PythonSDKException(String.format("Failed to use setting/property/env-var with value '%s' to set the Python resource directory, invalid path", pyResourceLocationString));
                    } catch (IOException e) {
                        throw new PythonSDKException(String.format("Failed to use setting/property/env-var with value '%s' to set the Python resource directory, could not create directory", pyResourceLocationString));
                    }
                } else {
                    // Not set, use default
                    resourceRootDir = FileTools.getPyResourceDefaultRootDirectory();
                }


                // The path is resolved and created even when Miniforge is disabled;
                // getMiniforgeDir and getMiniforgeEnvDir use miniforgeEnabled to decide whether to
                // expose it.
                if (StringUtils.trimToNull(miniforgeDirString) != null) {
                    // Set Miniforge if user overwrote it
                    try {
                        Path miniforgeDirPath = Paths.get(miniforgeDirString);
                        if (!Files.exists(miniforgeDirPath)) {
                            Files.createDirectories(miniforgeDirPath);
                        }
                        if (!Files.isDirectory(miniforgeDirPath)) {
                            throw new PythonSDKException(String.format("Failed to use setting/property/env-var with value '%s' to set the Miniforge directory, path is not a directory", miniforgeDirPath));
                        }
                        miniforgeDir = miniforgeDirPath;
                    } catch (InvalidPathException e) {
                        throw new PythonSDKException(String.format("Failed to use setting/property/env-var with value '%s' to set the Miniforge directory, invalid path", miniforgeDirString));
                    } catch (IOException e) {
                        throw new PythonSDKException(String.format("Failed to use setting/property/env-var with value '%s' to set the Miniforge directory, could not create directory", miniforgeDirString));
                    }
                } else {
                    // Not set, use default
                    miniforgeDir = FileTools.getMiniforgeDefaultDirectory();
                }


                // Log the resulting settings
                if (airGapped) {
                    LogService.getRoot().log(Level.INFO, "Set Python distribution to air-gapped mode");
                }
                if (miniforgeEnabled) {
                    LogService.getRoot().log(Level.INFO, () -> String.format("Set Miniforge directory to %s", miniforgeDir));
                } else {
                    LogService.getRoot().log(Level.INFO, "Disabled Python distribution Miniforge usage");
                }
                if (miniforgeEnvValidationDisabled) {
                    LogService.getRoot().log(Level.INFO, "Disabled Miniforge detailed distribution validation");
                }
                if (pyDistRegistrationSkipped) {
                    LogService.getRoot().log(Level.INFO, "Skipping Python distribution registration - Python extensions will be loaded and register their operators, but cannot run!");
                }
                if (pyForceSynchronousLoading) {
                    LogService.getRoot().log(Level.INFO, "Loading Python extensions & distributions synchronously - Plugin init might take a long time");
                }
                LogService.getRoot().log(Level.INFO, () -> String.format("Set Python resource lookup directory to %s", resourceRootDir));
                LogService.getRoot().log(Level.INFO, () -> String.format("Set Python distribution lookup directory to %s", distRootDir));
                LogService.getRoot().log(Level.INFO, () -> String.format("Set Python SDK debug mode to %s", debugMode));
            } finally {
                LogService.getRoot().log(Level.FINE, "Finished Python settings update");
                // This runs even when a directory step threw. Afterwards the getters stop
                // throwing, but fields after the failing step keep their previous values, which
                // are null on the very first call.
                INITIALIZED.set(true);
                // Cleared last so that a later call can run a full update again.
                UPDATING.set(false);
            }
        }
    }

    /**
     * Lets callers check first, since the field-backed getters throw IllegalStateException until
     * this returns true.
     */
    public static boolean isInitialized() {
        return INITIALIZED.get();
    }

    /**
     * Returns the value exactly as parsed, so zero or negative numbers from configuration come
     * through unchanged.
     */
    public static long getPythonServerIdleShutdown() {

        verifyInitialization();

        return pyServerIdleShutdown;

    }

    public static int getPythonServerMinPort() {

        verifyInitialization();

        return pyServerMinPort;

    }

    /**
     * Never below the min port, because a lower or invalid value was replaced by min + 20 during
     * the update.
     */
    public static int getPythonServerMaxPort() {

        verifyInitialization();

        return pyServerMaxPort;
    }

    public static boolean isAirGapped() {

        verifyInitialization();

        return airGapped;

    }

    public static boolean isMiniforgeEnabled() {

        verifyInitialization();

        return miniforgeEnabled;

    }

    public static boolean isMiniforgeEnvValidationDisabled() {

        verifyInitialization();

        return miniforgeEnvValidationDisabled;

    }

    public static boolean isPyDistRegistrationSkipped() {

        verifyInitialization();

        return pyDistRegistrationSkipped;

    }

    public static boolean isPyForceSynchronousLoading() {

        verifyInitialization();

        return pyForceSynchronousLoading;

    }

    public static Path getPythonDistLookupDir() {
        verifyInitialization();

        return distRootDir;
    }

    /**
     * Returns resourceRootDir, the directory set through the resource-location keys.
     */
    public static Path getPythonArchiveLookupDir() {
        verifyInitialization();

        return resourceRootDir;
    }

    /**
     * When Miniforge is disabled this returns a non-null Path built from the text null, so a null
     * check does not detect the disabled case; isMiniforgeEnabled does.
     */
    public static Path getMiniforgeDir() {
        verifyInitialization();

        return miniforgeEnabled ? miniforgeDir : Paths.get("null");
    }

    /**
     * Example: with miniforgeDir /opt/mf this yields /opt/mf/envs; the disabled case behaves as in
     * getMiniforgeDir.
     */
    public static Path getMiniforgeEnvDir() {
        verifyInitialization();

        return miniforgeEnabled ? miniforgeDir.resolve("envs") : Paths.get("null");
    }

    public static PythonDebugMode getDebugMode() {

        verifyInitialization();

        return debugMode;
    }

    /**
     * Read on every call from the settings store only, with no property or environment fallback
     * and no initialization check. An absent setting enables chaining, while any value other than
     * 'true' in some letter case, such as 'yes', disables it.
     */
    public static boolean isChainingEnabled() {
        String setting = Settings.getSetting(KEY_PYTHON_SDK_ENABLE_CHAINING);
        return setting == null || Boolean.parseBoolean(setting);
    }

    /**
     * Returns null when unset or when the text is not an exact, case-sensitive CommunicationMode
     * constant name; the invalid case also logs a warning.
     */
    public static CommunicationMode getGlobalCommunicationModeOverride() {
        String commModeSetting = Settings.getSetting(KEY_PYTHON_SDK_COMMUNICATION_MODE_OVERRIDE);
        if (commModeSetting == null) {
            return null;
        }
        try {
            return CommunicationMode.valueOf(commModeSetting);
        } catch (IllegalArgumentException e) {
            LogService.getRoot().log(Level.WARNING, () -> "Invalid communication mode override: " + commModeSetting);
            return null;
        }
    }

    /**
     * Same rules as the communication override, applied to DataExchangeMode.
     */
    public static DataExchangeMode getGlobalDataExchangeModeOverride() {
        String dataExModeSetting = Settings.getSetting(KEY_PYTHON_SDK_DATA_EXCHANGE_MODE_OVERRIDE);
        if (dataExModeSetting == null) {
            return null;
        }
        try {
            return DataExchangeMode.valueOf(dataExModeSetting);
        } catch (IllegalArgumentException e) {
            LogService.getRoot().log(Level.WARNING, () -> "Invalid data exchange mode override: " + dataExModeSetting);
            return null;
        }
    }


    /**
     * Guards every field-backed getter, so the uninitialized values (null paths, zero ports) are
     * never handed out silently.
     */
    private static void verifyInitialization() throws IllegalStateException {
        if (!INITIALIZED.get()) {
            throw new IllegalStateException("Must call updateSettings() at least once!");
        }
    }

    private static void initPyServerIdleShutdown() {
        String idleShutdownString = getSettingAsString(SETTING_PY_SERVER_IDLE_SHUTDOWN, PROPERTY_PY_SERVER_IDLE_SHUTDOWN, ENV_PY_SERVER_IDLE_SHUTDOWN);
        // Non-blank text must parse as a whole long. Surrounding spaces make Long.parseLong fail,
        // which logs a warning and falls back to the default of 300.
        if (StringUtils.trimToNull(idleShutdownString) == null) {
            // Not set, use default
            pyServerIdleShutdown = DEFAULT_PY_SERVER_IDLE_SHUTDOWN;
        } else {
            // Set limit
            try {
                pyServerIdleShutdown = Long.parseLong(idleShutdownString);
            } catch (NumberFormatException e) {
                // Not valid, use default
                LogService.getRoot().log(Level.WARNING, "Invalid python server idle shutdown in seconds: " + idleShutdownString + ". Using default.");
                pyServerIdleShutdown = DEFAULT_PY_SERVER_IDLE_SHUTDOWN;
            }
        }
        LogService.getRoot().log(Level.FINE, () -> "Setting python server idle shutdown in seconds to: " + pyServerIdleShutdown);
    }

    /**
     * The min is resolved first because the max check and its fallback depend on it. Example: with
     * both unset the range is 8479 to 8499, and min 9000 with max 8000 logs a warning and gives
     * 9000 to 9020. A max equal to the min is kept, giving a single port.
     */
    private static void initPyServerPorts() {
        // Min port
        String pyServerMinPortString = getSettingAsString(SETTING_PY_SERVER_MIN_PORT, PROPERTY_PY_SERVER_MIN_PORT, ENV_PY_SERVER_MIN_PORT);
        if (portValid(pyServerMinPortString)) {
            pyServerMinPort = Integer.parseInt(pyServerMinPortString);
        } else {
            // Not set or invalid, use default
            pyServerMinPort = DEFAULT_PY_SERVER_MIN_PORT;
        }

        LogService.getRoot().log(Level.FINE, () -> "Setting minimal python server port to: " + pyServerMinPort);

        // Max Port
        String pyServerMaxPortString = getSettingAsString(SETTING_PY_SERVER_MAX_PORT, PROPERTY_PY_SERVER_MAX_PORT, ENV_PY_SERVER_MAX_PORT);
        if (portValid(pyServerMaxPortString)) {
            pyServerMaxPort = Integer.parseInt(pyServerMaxPortString);
            if (pyServerMaxPort < pyServerMinPort) {
                // Not a valid port, use a range of 20 ports
                LogService.getRoot().log(Level.WARNING, () -> "Invalid maximal python server port: " + pyServerMaxPort + ". Port must be >= minimal port " + pyServerMinPort);
                pyServerMaxPort = pyServerMinPort + 20;
            }
        } else {
            // Not set, use a range of 20 ports
            pyServerMaxPort = pyServerMinPort + 20;
        }


        LogService.getRoot().log(Level.FINE, () -> "Setting maximal python server port to: " + pyServerMaxPort);


    }

    /**
     * Accepts only non-blank text that Integer.parseInt takes as it is, with a value of at least
     * MIN_ALLOWED_PORT (1024). Blank input returns false silently, while unparsable or too-small
     * input logs a warning first.
     */
    private static boolean portValid(String portString) {
        if (StringUtils.trimToNull(portString) != null) {
            try {
                int port = Integer.parseInt(portString);
                if (port < MIN_ALLOWED_PORT) {
                    LogService.getRoot().log(Level.WARNING, () -> "Invalid python server port: " + portString + ". Port must be >= " + MIN_ALLOWED_PORT + ". Using default.");
                    return false;
                }
                return true;
            } catch (NumberFormatException e) {
                LogService.getRoot().log(Level.WARNING, () -> "Invalid python server port: " + portString + ". Using default.");
            }
        }
        return false;

    }

    /**
     * A blank value at one level counts as unset and lets the next level win. The result is
     * returned untrimmed and may still be null or blank when no level had non-blank text.
     */
    private static String getSettingAsString(String settingKey, String sysPropKey, String envVarKey) {

        // First check settings
        String valueString = Settings.getSetting("altair-library", settingKey);
        if (StringUtils.trimToNull(valueString) == null) {
            // Then check system property
            valueString = System.getProperty(sysPropKey);
        }
        if (StringUtils.trimToNull(valueString) == null) {
            // Then check environment variable
            valueString = System.getenv(envVarKey);
        }
        return valueString;

    }

}
