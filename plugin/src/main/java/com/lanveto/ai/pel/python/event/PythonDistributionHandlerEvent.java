package com.lanveto.ai.pel.python.event;

/**
 * Event type description when registration processes happen for the distribution handler.
 */
public final class PythonDistributionHandlerEvent {

    private final PythonDistributionRegistrationEvent type;

    public PythonDistributionHandlerEvent(PythonDistributionRegistrationEvent type) {
        // No null check is made, so getEventType returns whatever type was passed, including null.
        this.type = type;
    }

    /**
     * Returns the type of the event.
     *
     * @return the {@link PythonDistributionRegistrationEvent}
     */
    public PythonDistributionRegistrationEvent getEventType() {
        return type;
    }
}
