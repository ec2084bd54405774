/* Stand-in for the data science studio's API: builders reading columns from raw data (Belt). */
package com.solrevex.belt.column;

import com.solrevex.belt.column.io.NominalColumnBuilder;

import java.util.LinkedHashSet;

/**
 * Creates builders that read columns from raw data.
 */
public final class ColumnIO {

	private ColumnIO() {
		throw new AssertionError("Utility class");
	}

	/**
	 * Starts a nominal column read from category indices.
	 *
	 * @param dictionary
	 * 		the values in index order, starting with {@code null} for the missing value
	 * @param length
	 * 		the number of rows
	 * @return the builder
	 */
	public static NominalColumnBuilder readNominal(LinkedHashSet<String> dictionary, int length) {
		return new NominalColumnBuilder(dictionary, length);
	}
}
