package com.lanveto.ai.pel.python.event;

/**
 * Possible opcodes for the {@link PythonDistributionHandlerEvent}.
 */
public enum PythonDistributionRegistrationEvent {

    /**
     * A registration was engaged, i.e. it is being registered.
     */
    PYTHON_DISTRIBUTION_IN_REGISTRATION,

    /**
     * A registration failure took place.
     */
    PYTHON_DISTRIBUTION_REGISTRATION_FAILURE,

    /**
     * A registration took place. This means the registration is complete and the distribution can be used.
     */
    PYTHON_DISTRIBUTION_REGISTERED,

    /**
     * A Python distribution was unregistered.
     */
    PYTHON_DISTRIBUTION_UNREGISTERED

}
