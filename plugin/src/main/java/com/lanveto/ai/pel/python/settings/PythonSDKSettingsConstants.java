package com.lanveto.ai.pel.python.settings;

/**
 * Constants for settings related to the PythonSDK.
 */
public final class PythonSDKSettingsConstants {
	/**
	 * Setting key to override the COMMUNICATION mode.
	 */
	public static final String KEY_PYTHON_SDK_COMMUNICATION_MODE_OVERRIDE = "python_sdk.communication_mode.override";

	/**
	 * Setting key to override the DATA_EXCHANGE mode.
	 */
	public static final String KEY_PYTHON_SDK_DATA_EXCHANGE_MODE_OVERRIDE = "python_sdk.data_exchange_mode.override";

	/**
	 * Setting key for extension whitelisting.
	 */
	public static final String KEY_PYTHON_SDK_EXTENSION_WHITELIST = "python_sdk.security.extensions.whitelist";

	/**
	 * Setting key for enforcing signed extensions.
	 */
	public static final String KEY_PYTHON_SDK_EXTENSION_ONLY_SIGNED = "python_sdk.security.extensions.enforce_signing";

	/**
	 * Setting key for allowing the use of shipped extensions.
	 */
	public static final String KEY_PYTHON_SDK_EXTENSION_ALLOW_SHIPPED = "python_sdk.security.extensions.allow_shipped";

	/**
	 * The minimum allowed server port. Ports < 1024 are privileged.
	 */
	public static final int MIN_ALLOWED_PORT = 1024;

	/** Default minimum server port. */
	public static final int DEFAULT_PY_SERVER_MIN_PORT = 8479;

	/**
	 * The default idle-timeout for the Python-3 Server. This is the default
	 * duration (after which the server will self shutdown)
	 */
	public static final long DEFAULT_PY_SERVER_IDLE_SHUTDOWN = 5 * 60;

	/**
	 * Time-out value after which the server process shuts itself down. (Value
	 * is in seconds.)
	 */
	public static final String SETTING_PY_SERVER_IDLE_SHUTDOWN = "pysdk.pel.server.idleShutdown";
	/**
	 * The property key is the same string as the setting key, and the environment name is its
	 * upper-case underscore form. Each is a separate literal, so renaming one leaves the others
	 * unchanged. The value is in seconds, so the default 5 * 60 gives 300 seconds.
	 */
	public static final String PROPERTY_PY_SERVER_IDLE_SHUTDOWN = "pysdk.pel.server.idleShutdown";
	public static final String ENV_PY_SERVER_IDLE_SHUTDOWN = "PYSDK_PEL_SERVER_IDLE_SHUTDOWN";

	/**
	 * The minimum port which can be assigned to the Python-3 Server.
	 */
	public static final String SETTING_PY_SERVER_MIN_PORT = "pysdk.pel.server.minPort";
	/**
	 * The default minimum of 8479 lies well above MIN_ALLOWED_PORT of 1024, so the default range
	 * avoids the privileged ports.
	 */
	public static final String PROPERTY_PY_SERVER_MIN_PORT = "pysdk.pel.server.minPort";
	public static final String ENV_PY_SERVER_MIN_PORT = "PYSDK_PEL_SERVER_MIN_PORT";

	/**
	 * The maximum port which can be assigned to the Python-3 Server.
	 */
	public static final String SETTING_PY_SERVER_MAX_PORT = "pysdk.pel.server.maxPort";
	public static final String PROPERTY_PY_SERVER_MAX_PORT = "pysdk.pel.server.maxPort";
	public static final String ENV_PY_SERVER_MAX_PORT = "PYSDK_PEL_SERVER_MAX_PORT";

	/**
	 * Air-gapped installation flag.
	 */
	public static final String SETTING_PY_AIR_GAPPED = "pysdk.pel.airGapped";
	public static final String PROPERTY_PY_AIR_GAPPED = "pysdk.pel.airGapped";
	public static final String ENV_PY_AIR_GAPPED = "PYSDK_PEL_AIR_GAPPED";

	/**
	 * Flag for disabling Miniforge.
	 */
	public static final String SETTING_PY_DISABLE_MINIFORGE = "pysdk.pel.disableMiniforge";
	public static final String PROPERTY_PY_DISABLE_MINIFORGE = "pysdk.pel.disableMiniforge";
	public static final String ENV_PY_DISABLE_MINIFORGE = "PYSDK_PEL_DISABLE_MINIFORGE";

	/**
	 * Flag for disabling validations of the Miniforge environment.
	 */
	public static final String SETTING_PY_MINIFORGE_DISABLE_ENV_VAL = "pysdk.pel.miniforgeDisableEnvValidation";
	/**
	 * Here the environment name spells out VALIDATION while the constant names shorten it to
	 * ENV_VAL, so search for the full word when tracing its use.
	 */
	public static final String PROPERTY_PY_MINIFORGE_DISABLE_ENV_VAL = "pysdk.pel.miniforgeDisableEnvValidation";
	public static final String ENV_PY_MINIFORGE_DISABLE_ENV_VAL = "PYSDK_PEL_MINIFORGE_DISABLE_ENV_VALIDATION";

	/**
	 * The location of the "miniforge" folder.
	 */
	public static final String SETTING_PY_MINIFORGE_DIR = "pysdk.pel.miniforgeDir";
	public static final String PROPERTY_PY_MINIFORGE_DIR = "pysdk.pel.miniforgeDir";
	public static final String ENV_PY_MINIFORGE_DIR = "PYSDK_PEL_MINIFORGE_DIR";

	/**
	 * The fake home directory used for Miniforge.
	 */
	public static final String SETTING_PY_MINIFORGE_FAKE_HOME_DIR = "pysdk.pel.miniforgeFakeHomeDir";
	public static final String PROPERTY_PY_MINIFORGE_FAKE_HOME_DIR = "pysdk.pel.miniforgeFakeHomeDir";
	public static final String ENV_PY_MINIFORGE_FAKE_HOME_DIR = "PYSDK_PEL_MINIFORGE_FAKE_HOME_DIR";

	/**
	 * Flag for skipping the registration of the Python distribution.
	 */
	public static final String SETTING_PY_SKIP_DIST_REG = "pysdk.pel.skipPythonDistRegistration";
	/**
	 * Unlike the setting key, this environment name leaves out the word Python and spells out
	 * REGISTRATION, so it is not a plain upper-case form of the key.
	 */
	public static final String PROPERTY_PY_SKIP_DIST_REG = "pysdk.pel.skipPythonDistRegistration";
	public static final String ENV_PY_SKIP_DIST_REG = "PYSDK_PEL_SKIP_DIST_REGISTRATION";

	/**
	 * Flag for forcing synchronous loading for PySDK.
	 */
	public static final String SETTING_PY_FORCE_SYNCHRONOUS_LOADING = "pysdk.pel.forceSynchronousLoading";
	public static final String PROPERTY_PY_FORCE_SYNCHRONOUS_LOADING = "pysdk.pel.forceSynchronousLoading";
	public static final String ENV_PY_FORCE_SYNCHRONOUS_LOADING = "PYSDK_PEL_FORCE_SYNCHRONOUS_LOADING";

	/**
	 * The location of the release distribution.
	 */
	public static final String SETTING_PY_DIST_LOCATION = "pysdk.pel.distLoc";
	public static final String PROPERTY_PY_DIST_LOCATION = "pysdk.pel.distLoc";
	public static final String ENV_PY_DIST_LOCATION = "PYSDK_PEL_DIST_LOC";

	/**
	 * The resource location.
	 */
	public static final String SETTING_PY_RESOURCE_LOCATION = "pysdk.pel.resourceLoc";
	public static final String PROPERTY_PY_RESOURCE_LOCATION = "pysdk.pel.resourceLoc";
	public static final String ENV_PY_RESOURCE_LOCATION = "PYSDK_PEL_RESOURCE_LOC";
	
	/**
	 * Extensions location.
	 */
	public static final String SETTING_PY_EXT_LOCATION = "pysdk.pel.extLoc";
	public static final String PROPERTY_PY_EXT_LOCATION = "pysdk.pel.extLoc";
	public static final String ENV_PY_EXT_LOCATION = "PYSDK_PEL_EXT_LOC";

	/**
	 * To enable debug-mode print-outs for the python driver process.
	 */
	public static final String SETTING_DEBUG_MODE = "pysdk.debugMode";
	/**
	 * This key and the cloud key below lack the "pel" segment that every other pysdk key carries,
	 * and their environment names likewise drop PEL_.
	 */
	public static final String PROPERTY_DEBUG_MODE = "pysdk.debugMode";
	public static final String ENV_DEBUG_MODE = "PYSDK_DEBUG_MODE";

	/**
	 * Run PySDK in cloud operations mode.
	 */
	public static final String SETTING_PY_SDK_ON_CLOUD = "pysdk.onCloud";
	public static final String PROPERTY_PY_SDK_ON_CLOUD = "pysdk.onCloud";
	public static final String ENV_PY_SDK_ON_CLOUD = "PYSDK_ON_CLOUD";

	/**
	 * Throwing instead of leaving the body empty also blocks instantiation through reflection, so
	 * the class only ever serves its static constants.
	 */
	private PythonSDKSettingsConstants() {
		throw new IllegalStateException("Static utility class");
	}
}
