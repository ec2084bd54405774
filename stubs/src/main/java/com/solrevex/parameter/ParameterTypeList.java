/* Stand-in for the data science studio's API: a parameter holding key/value pairs. */
package com.solrevex.parameter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of key/value pairs. Encoding: each pair encoded as a two-value {@link ParameterTypeTupel} tuple, the pairs
 * encoded as a {@link ParameterTypeEnumeration} list.
 */
public class ParameterTypeList extends ParameterType {

	private final ParameterType keyType;
	private final ParameterType valueType;

	public ParameterTypeList(String key, String description, ParameterType keyType, ParameterType valueType) {
		super(key, description);
		this.keyType = keyType;
		this.valueType = valueType;
	}

	public ParameterType getKeyType() {
		return keyType;
	}

	public ParameterType getValueType() {
		return valueType;
	}

	/**
	 * @return the pairs of the encoded list, each as {key, value}
	 */
	public static List<String[]> transformString2List(String value) {
		List<String[]> pairs = new ArrayList<>();
		for (String entry : ParameterTypeEnumeration.transformString2List(value)) {
			String[] pair = ParameterTypeTupel.transformString2Tupel(entry);
			pairs.add(new String[]{pair[0], pair.length > 1 ? pair[1] : ""});
		}
		return pairs;
	}

	/**
	 * @return the encoded list of {key, value} pairs
	 */
	public static String transformList2String(List<String[]> pairs) {
		List<String> entries = new ArrayList<>();
		for (String[] pair : pairs) {
			entries.add(ParameterTypeTupel.transformTupel2String(pair[0], pair[1]));
		}
		return ParameterTypeEnumeration.transformList2String(entries);
	}
}
