/* Stand-in for the data science studio's API: key/value annotations of an IO object. */
package com.solrevex.operator;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Text annotations of an {@link IOObject}, in insertion order.
 */
public class Annotations implements Serializable {

	private static final long serialVersionUID = 1L;

	private final LinkedHashMap<String, String> values = new LinkedHashMap<>();

	/**
	 * @return the annotation, or {@code null}
	 */
	public String getAnnotation(String key) {
		return values.get(key);
	}

	/**
	 * Sets the annotation; a {@code null} value removes it.
	 */
	public void setAnnotation(String key, String value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	public Set<String> getKeys() {
		return values.keySet();
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
