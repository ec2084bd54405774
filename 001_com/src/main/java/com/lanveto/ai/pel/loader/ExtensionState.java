package com.lanveto.ai.pel.loader;

/**
 * Current state of an extension
 */
public enum ExtensionState {
	/** Extension not yet registered */
	UNREGISTERED,
	/** Version of extension is superseded by a further version */
	OLD_VERSION,
	/** Is missing a dependency */
	MISSING_DEPENDENCY,
	/** Is not loaded */
	UNLOADED,
	/** Is not ready */
	NOT_READY,
	/** Good to go */
	READY
}
