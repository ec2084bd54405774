package com.lanveto.ai.pel.loader.event;

/**
 * Events indicating a change to Python extension registrations
 *
 */
public enum PythonExtensionRegistrationEvent {

	/**
	 * Indicates the addition of a Python extension
	 */
	PYTHON_EXTENSION_REGISTERED,
	/**
	 * Indicates the removal of a Python extension
	 */
	PYTHON_EXTENSION_UNREGISTERED,
	/**
	 * Indicates that a Python extension has not been loaded
	 */
	PYTHON_EXTENSION_BROKEN
}
