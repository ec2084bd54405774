package com.lanveto.ai.pel.loader.event;

import com.lanveto.ai.pel.loader.PythonExtension;

import java.util.EventListener;

/**
 * Interface that has to be implement to listen to events regarding a change in the Python extension registry.
 *
 */
public interface PythonExtensionRegistryEventListener extends EventListener {

	/**
	 * Method called by the Python extension registry if it changes.
	 *
	 * @param event
	 * 		the event which describes the change
	 * @param pythonExtension
	 * 		the Python extension that has been added or removed
	 */
	void pythonExtensionRegistrationChanged(PythonExtensionRegistryEvent event, PythonExtension pythonExtension);
}
