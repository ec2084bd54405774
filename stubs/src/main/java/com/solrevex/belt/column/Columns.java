/* Stand-in for the data science studio's API: column utilities (Belt). */
package com.solrevex.belt.column;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utilities for columns.
 */
public final class Columns {

	private Columns() {
		throw new AssertionError("Utility class");
	}

	/**
	 * Returns a column with the same values as the categorical {@code column} that uses the dictionary of the
	 * categorical {@code dictionaryColumn}. Values not in that dictionary are added at its end.
	 *
	 * @param column
	 * 		the column with the values
	 * @param dictionaryColumn
	 * 		the column with the dictionary to use
	 * @return the column with the changed dictionary
	 */
	public static Column changeDictionary(Column column, Column dictionaryColumn) {
		Dictionary target = dictionaryColumn.getDictionary();
		Dictionary source = column.getDictionary();
		List<String> values = new ArrayList<>(target.values());
		Map<String, Integer> indices = new HashMap<>();
		for (int i = 1; i < values.size(); i++) {
			indices.putIfAbsent(values.get(i), i);
		}
		int[] mapping = new int[source.size() + 1];
		for (int i = 1; i <= source.size(); i++) {
			String value = source.get(i);
			Integer index = indices.get(value);
			if (index == null) {
				index = values.size();
				values.add(value);
				indices.put(value, index);
			}
			mapping[i] = index;
		}
		int[] data = new int[column.size()];
		for (int row = 0; row < data.length; row++) {
			data[row] = mapping[column.getCategory(row)];
		}
		boolean isBoolean = target.isBoolean() && values.size() <= 3;
		return new CategoricalColumn(data, new Dictionary(values, isBoolean, target.getPositiveIndex()));
	}
}
