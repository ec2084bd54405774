package com.lanveto.ai.pel.miniforge;

/**
 * Possible states of the {@link MiniforgeHandler}.
 */
public enum MiniforgeStatus {
    /**
     * miniforge is installed in the desired version and ready for use
     */
    READY,
    /**
     * miniforge instance has not yet been created or initialized (but is not actively being installed)
     */
    NOT_YET_INITIALIZED,
    /**
     * miniforge is currently being installed
     */
    INSTALLING,
    /**
     * miniforge status is unknown or unexpected
     */
    UNKNOWN,
    /**
     * miniforge functionality is disabled
     */
    DISABLED,
    /**
     * miniforge is in a wrong state and can not be used
     */
    ERROR

}
