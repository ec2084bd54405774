/*
 * Registers an operator's color with the host GUI color registry through reflection, keyed as
 * "<extensionKey>:<operatorKey>", with the overwrite option set. Any failure, including a missing
 * registry class, is logged at FINER and ignored.
 */
package com.lanveto.ai.pel.loader;

import com.solrevex.tools.LogService;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.logging.Level;

enum PythonOperatorColorUtil {
	;

	static void registerColor(final String extensionKey, final String operatorKey, final String color) {
		try {
			// Use reflection to get the OperatorColorRegistry class
			final Class<?> colorRegistryClass = Class.forName("com.solrevex.gui.tools.OperatorColorRegistry");
			final Class<?> optionClass = Class.forName("com.solrevex.gui.tools.OperatorColorRegistry$RegisterOption");
			// An empty array exists only to obtain the array class needed to look up the varargs
			// registerColor signature.
			final Class<?> optionArrayClass = Array.newInstance(optionClass, 0).getClass();

			// Get the registerColor method of the OperatorColorRegistry class
			final Method registerColorMethod = colorRegistryClass.getMethod("registerColor", String.class, String.class, optionArrayClass);

			// Builds a one-element options array whose only entry is the OVERWRITE_EXISTING
			// constant, fetched via the enum's valueOf.
			final Object optionsArray = Array.newInstance(optionClass, 1);
			final Method valueOf = optionClass.getMethod("valueOf", String.class);
			final Object overwriteObject = valueOf.invoke(null, "OVERWRITE_EXISTING");
			Array.set(optionsArray, 0, overwriteObject);

			// call the registerColor method for the operator
			registerColorMethod.invoke(null, extensionKey + ":" + operatorKey, color, optionsArray);
		} catch (final Exception e) {
			// ignore if not available
			LogService.getRoot().log(Level.FINER, "Could not register color for operator " + extensionKey + ":" + operatorKey, e);
		}
	}
}
