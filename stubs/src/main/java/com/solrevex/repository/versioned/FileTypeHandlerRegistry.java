/* Stand-in for the data science studio's API: the registry of handlers of repository entry types. */
package com.solrevex.repository.versioned;

import com.solrevex.tools.ValidationUtilV2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handlers of JSON repository entries by file suffix.
 */
public final class FileTypeHandlerRegistry {

	private static final Map<String, JsonStorableIOObjectHandler<?, ?>> HANDLERS = new ConcurrentHashMap<>();

	private FileTypeHandlerRegistry() {
	}

	/**
	 * Registers the handler for its suffix.
	 */
	public static void register(JsonStorableIOObjectHandler<?, ?> handler) {
		HANDLERS.put(ValidationUtilV2.requireNonEmptyString(handler.getSuffix(), "suffix"), handler);
	}

	/**
	 * @return the handler for the suffix, or {@code null}
	 */
	public static JsonStorableIOObjectHandler<?, ?> getHandler(String suffix) {
		return HANDLERS.get(suffix);
	}

	/**
	 * @return the handler whose object type the class is (or extends), or {@code null}
	 */
	public static JsonStorableIOObjectHandler<?, ?> getHandler(Class<?> type) {
		return HANDLERS.values().stream().filter(h -> h.getIOOClass().isAssignableFrom(type)).findFirst().orElse(null);
	}
}
