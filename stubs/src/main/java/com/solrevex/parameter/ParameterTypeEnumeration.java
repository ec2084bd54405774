/* Stand-in for the data science studio's API: a parameter holding a list of values of one type. */
package com.solrevex.parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of values of the value type. Encoding: the values joined by {@code ,}; a {@code ,} or {@code \} inside a
 * value is preceded by {@code \}. The empty text is the empty list.
 */
public class ParameterTypeEnumeration extends ParameterType {

	/** separates the values */
	public static final char SEPARATOR = ',';

	private final ParameterType valueType;

	public ParameterTypeEnumeration(String key, String description, ParameterType valueType) {
		super(key, description);
		this.valueType = valueType;
	}

	public ParameterType getValueType() {
		return valueType;
	}

	/**
	 * @return the values of the encoded list
	 */
	public static List<String> transformString2List(String value) {
		if (value == null || value.isEmpty()) {
			return new ArrayList<>();
		}
		return ValueEncoding.split(value, SEPARATOR);
	}

	/**
	 * @return the encoded list
	 */
	public static String transformList2String(List<String> values) {
		return ValueEncoding.join(values, SEPARATOR);
	}
}
