/* Stand-in for the data science studio's API: a parameter holding a fixed number of values of given types. */
package com.solrevex.parameter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A tuple of values, one per element type. Encoding: the values joined by {@code .}; a {@code .} or {@code \} inside a
 * value is preceded by {@code \}. Without an own default, the default is the tuple of the element defaults (if any
 * element has one; missing ones are empty).
 */
public class ParameterTypeTupel extends ParameterType {

	/** separates the values */
	public static final char SEPARATOR = '.';

	private final ParameterType[] types;

	public ParameterTypeTupel(String key, String description, ParameterType... types) {
		super(key, description);
		this.types = types.clone();
	}

	public ParameterType[] getParameterTypes() {
		return types.clone();
	}

	@Override
	public Object getDefaultValue() {
		Object own = super.getDefaultValue();
		if (own != null || Arrays.stream(types).allMatch(t -> t.getDefaultValueAsString() == null)) {
			return own;
		}
		String[] values = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			values[i] = types[i].getDefaultValueAsString();
		}
		return transformTupel2String(values);
	}

	/**
	 * @return the values of the encoded tuple
	 */
	public static String[] transformString2Tupel(String value) {
		return ValueEncoding.split(value, SEPARATOR).toArray(new String[0]);
	}

	/**
	 * @return the encoded tuple
	 */
	public static String transformTupel2String(String... values) {
		return ValueEncoding.join(new ArrayList<>(Arrays.asList(values)), SEPARATOR);
	}
}
