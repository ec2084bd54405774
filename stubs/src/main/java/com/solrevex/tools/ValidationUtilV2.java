/* Stand-in for the data science studio's API: argument checks. */
package com.solrevex.tools;

import java.util.List;

/**
 * Argument checks that throw {@link IllegalArgumentException} for missing values.
 */
public final class ValidationUtilV2 {

	private ValidationUtilV2() {
	}

	/**
	 * @return the object, if it is not {@code null}
	 * @throws IllegalArgumentException if the object is {@code null}
	 */
	public static <T> T requireNonNull(T object, String name) {
		if (object == null) {
			throw new IllegalArgumentException(name + " must not be null");
		}
		return object;
	}

	/**
	 * @return the object, if it is not {@code null}
	 * @throws IllegalArgumentException if the object is {@code null}
	 */
	public static <T> T requireNonNull(T object) {
		return requireNonNull(object, "object");
	}

	/**
	 * @return the string, if it is neither {@code null} nor empty
	 * @throws IllegalArgumentException otherwise
	 */
	public static String requireNonEmptyString(String string, String name) {
		if (requireNonNull(string, name).isEmpty()) {
			throw new IllegalArgumentException(name + " must not be empty");
		}
		return string;
	}

	/**
	 * @return the string, if it is neither {@code null} nor empty
	 * @throws IllegalArgumentException otherwise
	 */
	public static String requireNonEmptyString(String string) {
		return requireNonEmptyString(string, "string");
	}

	/**
	 * @return the list, if it is neither {@code null} nor empty
	 * @throws IllegalArgumentException otherwise
	 */
	public static <T extends List<?>> T requireNonEmptyList(T list, String name) {
		if (requireNonNull(list, name).isEmpty()) {
			throw new IllegalArgumentException(name + " must not be empty");
		}
		return list;
	}
}
