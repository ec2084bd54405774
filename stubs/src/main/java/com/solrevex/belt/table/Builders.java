/* Stand-in for the data science studio's API: factory of table builders (Belt). */
package com.solrevex.belt.table;

/**
 * Creates table builders.
 */
public final class Builders {

	private Builders() {
		throw new AssertionError("Utility class");
	}

	/**
	 * @param height
	 * 		the number of rows of the table
	 * @return a builder for a new table
	 */
	public static TableBuilder newTableBuilder(int height) {
		return new TableBuilder(height);
	}

	/**
	 * @param table
	 * 		the table to start from
	 * @return a builder holding the columns and meta data of the table
	 */
	public static TableBuilder newTableBuilder(Table table) {
		return new TableBuilder(table);
	}
}
