/* Stand-in for the data science studio's API: colours of operators. */
package com.solrevex.gui.tools;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Colours of operators by key ({@code <extension>:<operator>}), e.g. {@code "#ff8800"}.
 */
public final class OperatorColorRegistry {

	/**
	 * Options of {@link #registerColor}.
	 */
	public enum RegisterOption {
		/** replace a colour registered before under the key */
		OVERWRITE_EXISTING
	}

	private static final Map<String, String> COLORS = new ConcurrentHashMap<>();

	private OperatorColorRegistry() {
	}

	/**
	 * Registers the colour for the key; a colour registered before stays unless {@link RegisterOption#OVERWRITE_EXISTING}
	 * is given.
	 */
	public static void registerColor(String key, String color, RegisterOption... options) {
		if (Arrays.asList(options).contains(RegisterOption.OVERWRITE_EXISTING)) {
			COLORS.put(key, color);
		} else {
			COLORS.putIfAbsent(key, color);
		}
	}

	/**
	 * @return the colour registered for the key, or {@code null}
	 */
	public static String getColor(String key) {
		return COLORS.get(key);
	}
}
