/*
 * Holds the keys and defaults that PythonSDKSettings reads. Most options come as a triple of
 * settings key, system property name and environment variable name, which getSettingAsString
 * consults in that order. The settings key and property name share the same dotted text, and the
 * environment name is an upper-case underscore form. The three KEY_ constants are read straight
 * from the settings store with no fallback.
 */
package com.lanveto.ai.pel.python.settings;

/**
 * Contains constants for the settings that are used throughout the Python SDK.
 */
public final class PythonSDKSettingsConstants {

    public static final String KEY_PYTHON_SDK_ENABLE_CHAINING = "python_sdk.chain.enable";
    public static final String KEY_PYTHON_SDK_COMMUNICATION_MODE_OVERRIDE = "python_sdk.communication_mode.override";
    public static final String KEY_PYTHON_SDK_DATA_EXCHANGE_MODE_OVERRIDE = "python_sdk.data_exchange_mode.override";

    /**
     * The lowest port that portValid accepts for either bound; a configured port below 1024 falls
     * back to the default.
     */
    public static final int MIN_ALLOWED_PORT = 1024;

    /**
     * No default max exists: the max falls back to the resolved min plus 20, which gives 8499 when
     * the min is also left at this default.
     */
    public static final int DEFAULT_PY_SERVER_MIN_PORT = 8479;

    /**
     * 5 * 60 = 300 seconds, used when the idle-shutdown value is blank or not a whole number.
     */
    public static final long DEFAULT_PY_SERVER_IDLE_SHUTDOWN = 5 * 60; // 5 min
    public static final String SETTING_PY_SERVER_IDLE_SHUTDOWN = "pysdk.pel.server.idleShutdown";
    public static final String PROPERTY_PY_SERVER_IDLE_SHUTDOWN = "pysdk.pel.server.idleShutdown";

    public static final String ENV_PY_SERVER_IDLE_SHUTDOWN = "PYSDK_PEL_SERVER_IDLE_SHUTDOWN";

    public static final String SETTING_PY_SERVER_MIN_PORT = "pysdk.pel.server.minPort";
    public static final String PROPERTY_PY_SERVER_MIN_PORT = "pysdk.pel.server.minPort";

    public static final String ENV_PY_SERVER_MIN_PORT = "PYSDK_PEL_SERVER_MIN_PORT";

    public static final String SETTING_PY_SERVER_MAX_PORT = "pysdk.pel.server.maxPort";
    public static final String PROPERTY_PY_SERVER_MAX_PORT = "pysdk.pel.server.maxPort";

    public static final String ENV_PY_SERVER_MAX_PORT = "PYSDK_PEL_SERVER_MAX_PORT";

    public static final String SETTING_PY_AIR_GAPPED = "pysdk.pel.airGapped";
    public static final String PROPERTY_PY_AIR_GAPPED = "pysdk.pel.airGapped";

    public static final String ENV_PY_AIR_GAPPED = "PYSDK_PEL_AIR_GAPPED";

    public static final String SETTING_PY_DISABLE_MINIFORGE = "pysdk.pel.disableMiniforge";
    public static final String PROPERTY_PY_DISABLE_MINIFORGE = "pysdk.pel.disableMiniforge";

    public static final String ENV_PY_DISABLE_MINIFORGE = "PYSDK_PEL_DISABLE_MINIFORGE";
    public static final String SETTING_PY_MINIFORGE_DISABLE_ENV_VAL = "pysdk.pel.miniforgeDisableEnvValidation";
    public static final String PROPERTY_PY_MINIFORGE_DISABLE_ENV_VAL = "pysdk.pel.miniforgeDisableEnvValidation";
    /**
     * The environment name spells out VALIDATION while the dotted keys say EnvValidation, so one
     * form cannot always be derived mechanically from the other.
     */
    public static final String ENV_PY_MINIFORGE_DISABLE_ENV_VAL = "PYSDK_PEL_MINIFORGE_DISABLE_ENV_VALIDATION";

    public static final String SETTING_PY_MINIFORGE_DIR = "pysdk.pel.miniforgeDir";
    public static final String PROPERTY_PY_MINIFORGE_DIR = "pysdk.pel.miniforgeDir";

    public static final String ENV_PY_MINIFORGE_DIR = "PYSDK_PEL_MINIFORGE_DIR";

    public static final String SETTING_PY_SKIP_DIST_REG = "pysdk.pel.skipPythonDistRegistration";
    public static final String PROPERTY_PY_SKIP_DIST_REG = "pysdk.pel.skipPythonDistRegistration";

    public static final String ENV_PY_SKIP_DIST_REG = "PYSDK_PEL_SKIP_DIST_REGISTRATION";
    public static final String SETTING_PY_FORCE_SYNCHRONOUS_LOADING = "pysdk.pel.forceSynchronousLoading";
    public static final String PROPERTY_PY_FORCE_SYNCHRONOUS_LOADING = "pysdk.pel.forceSynchronousLoading";

    public static final String ENV_PY_FORCE_SYNCHRONOUS_LOADING = "PYSDK_PEL_FORCE_SYNCHRONOUS_LOADING";

    public static final String SETTING_PY_DIST_LOCATION = "pysdk.pel.distLoc";

    public static final String PROPERTY_PY_DIST_LOCATION = "pysdk.pel.distLoc";
    public static final String ENV_PY_DIST_LOCATION = "PYSDK_PEL_DIST_LOC";
    public static final String SETTING_PY_RESOURCE_LOCATION = "pysdk.pel.resourceLoc";
    public static final String PROPERTY_PY_RESOURCE_LOCATION = "pysdk.pel.resourceLoc";
    public static final String ENV_PY_RESOURCE_LOCATION = "PYSDK_PEL_RESOURCE_LOC";
    public static final String SETTING_PY_EXT_LOCATION = "pysdk.pel.extLoc";
    public static final String PROPERTY_PY_EXT_LOCATION = "pysdk.pel.extLoc";
    public static final String ENV_PY_EXT_LOCATION = "PYSDK_PEL_EXT_LOC";
    public static final String SETTING_DEBUG_MODE = "pysdk.debugMode";
    public static final String PROPERTY_DEBUG_MODE = "pysdk.debugMode";
    public static final String ENV_DEBUG_MODE = "PYSDK_DEBUG_MODE";


    /**
     * Throws even when reached through reflection, so the class never gets an instance.
     */
    private PythonSDKSettingsConstants() {
        throw new IllegalStateException("Static utility class");
    }
}
