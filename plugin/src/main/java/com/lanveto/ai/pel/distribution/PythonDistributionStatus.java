package com.lanveto.ai.pel.distribution;

/**
 * Lifecycle states of a distribution's registration; UNKNOWN applies until a check has been
 * performed.
 */
public enum PythonDistributionStatus {
    /**
     * Default status, applied if a check was not performed yet
     */
    UNKNOWN,
    /**
     * Status for valid distributions that have not been used yet
     */
    NOT_YET_REGISTERED,

    /**
     * Status for distributions that are currently being validated
     */
    IN_REGISTRATION,

    /**
     * Status for distributions that have been validated
     */
    REGISTERED,

    /**
     * Status for distributions that failed validation
     */
    FAILED_TO_REGISTER,

    /**
     * Status for distributions that have been unregistered
     */
    UNREGISTERED
}
