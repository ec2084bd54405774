package com.lanveto.ai.pel.python.bridge;

/**
 * Possible status that reflect the state of the Python bridge.
 */
public enum PythonBridgeStatus {

    /**
     * Used for normal operation of the bridge. This status is set, after the bridge was initialized.
     */
    READY,

    /**
     * Used for the status of the bridge is not yet set. This is the default status.
     */
    NOT_READY,

    /**
     * Used for the event if a severe error occurred.
     */
    ERROR

}
