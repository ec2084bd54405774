/* Stand-in for the data science studio's API: a writable buffer of nominal values (Belt). */
package com.solrevex.belt.buffer;

import com.solrevex.belt.column.CategoricalColumn;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.Dictionary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A buffer of nominal values; {@code null} is missing. The dictionary of the column lists the values in the order of
 * their rows.
 */
public final class NominalBuffer {

	private final String[] data;

	NominalBuffer(int length) {
		this.data = new String[length];
	}

	public void set(int row, String value) {
		data[row] = value;
	}

	public String get(int row) {
		return data[row];
	}

	public int size() {
		return data.length;
	}

	/**
	 * @return a nominal column with the values
	 */
	public Column toColumn() {
		List<String> values = new ArrayList<>();
		values.add(null);
		Map<String, Integer> indices = new HashMap<>();
		int[] categories = new int[data.length];
		for (int row = 0; row < data.length; row++) {
			if (data[row] != null) {
				categories[row] = indices.computeIfAbsent(data[row], v -> {
					values.add(v);
					return values.size() - 1;
				});
			}
		}
		return new CategoricalColumn(categories, new Dictionary(values, false, -1));
	}
}
