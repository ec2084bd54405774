package com.lanveto.ai.pel.loader.event;

/**
 * Events that are generated on changes to the Python extension registry.
 *
 */
public final class PythonExtensionRegistryEvent {

	private final PythonExtensionRegistrationEvent type;

	/**
	 * Creates a new event with the given event type.
	 *
	 * @param type
	 * 		the event type
	 */
	public PythonExtensionRegistryEvent(PythonExtensionRegistrationEvent type) {
		// The type is stored as given; null is not rejected, and getEventType then returns null.
		this.type = type;
	}

	/**
	 * @return the type of this event
	 */
	public PythonExtensionRegistrationEvent getEventType() {
		return type;
	}
}
