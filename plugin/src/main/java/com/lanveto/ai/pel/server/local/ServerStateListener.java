package com.lanveto.ai.pel.server.local;

/**
 * Listener for changes to a {@link ServerStateManager}
 *
 */
interface ServerStateListener {

	/**
	 * All methods are no-op defaults, so a listener overrides only the transitions it needs.
	 */
	default void startup() { // NOSONAR default stubs
		// optional method to react to the server in startup mode
	}

	default void ready() { // NOSONAR default stubs
		// optional method to react to the server in ready mode
	}

	default void shutdown() { // NOSONAR default stubs
		// optional method to react to the server in shutdown mode
	}

	default void finished() { // NOSONAR default stubs
		// optional method to react to the server in finished mode
	}

}
