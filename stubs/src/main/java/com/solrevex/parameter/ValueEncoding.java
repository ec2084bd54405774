/* Stand-in for the data science studio's API: text encoding of combined parameter values. */
package com.solrevex.parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins values with a separator character; a separator or backslash inside a value is preceded by a backslash.
 * Splitting undoes this for one level, so encodings can be nested.
 */
final class ValueEncoding {

	private static final char ESCAPE = '\\';

	private ValueEncoding() {
	}

	static String join(List<String> values, char separator) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				builder.append(separator);
			}
			String value = values.get(i) == null ? "" : values.get(i);
			for (char c : value.toCharArray()) {
				if (c == separator || c == ESCAPE) {
					builder.append(ESCAPE);
				}
				builder.append(c);
			}
		}
		return builder.toString();
	}

	/**
	 * @return the values; {@code null} gives none, the empty text one empty value
	 */
	static List<String> split(String text, char separator) {
		List<String> values = new ArrayList<>();
		if (text == null) {
			return values;
		}
		StringBuilder current = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == ESCAPE && i + 1 < text.length()) {
				current.append(text.charAt(++i));
			} else if (c == separator) {
				values.add(current.toString());
				current.setLength(0);
			} else {
				current.append(c);
			}
		}
		values.add(current.toString());
		return values;
	}
}
