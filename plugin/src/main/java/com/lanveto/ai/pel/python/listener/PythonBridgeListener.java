package com.lanveto.ai.pel.python.listener;

/**
 * Interface used to inform about events in the Python bridge.
 *
 */
public interface PythonBridgeListener {

	/**
	 * Callback for when the bridge has become ready to be used.
	 */
	void bridgeReady();

	/**
	 * Callback for when the bridge no longer supports being used.
	 */
	void bridgeNotReady();

	/**
	 * Callback invoked when an error occurred in some part of the bridge.
	 */
	void bridgeError();

}
