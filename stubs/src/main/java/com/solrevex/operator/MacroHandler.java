/* Stand-in for the data science studio's API: the macros of a process. */
package com.solrevex.operator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named text values of a process.
 */
public class MacroHandler {

	private final Map<String, String> macros = new ConcurrentHashMap<>();

	/**
	 * @return the value of the macro, or {@code null} if it is not defined
	 */
	public String getMacro(String name) {
		return macros.get(name);
	}

	/**
	 * Defines the macro; a {@code null} value removes it.
	 */
	public void addMacro(String name, String value) {
		if (value == null) {
			macros.remove(name);
		} else {
			macros.put(name, value);
		}
	}
}
