/* Stand-in for the data science studio's API: factory of column readers (Belt). */
package com.solrevex.belt.reader;

import com.solrevex.belt.column.Column;

/**
 * Creates readers for columns.
 */
public final class Readers {

	private Readers() {
		throw new AssertionError("Utility class");
	}

	/**
	 * @throws IllegalArgumentException
	 * 		if the column is neither numeric nor categorical
	 */
	public static NumericReader numericReader(Column column) {
		if (column.type().category() == Column.Category.OBJECT) {
			throw new IllegalArgumentException("Column of type " + column.type() + " cannot be read as numbers");
		}
		return new NumericReader(column);
	}

	/**
	 * @throws IllegalArgumentException
	 * 		if the column is not categorical
	 */
	public static CategoricalReader categoricalReader(Column column) {
		if (column.type().category() != Column.Category.CATEGORICAL) {
			throw new IllegalArgumentException("Column of type " + column.type() + " is not categorical");
		}
		return new CategoricalReader(column);
	}

	/**
	 * @throws IllegalArgumentException
	 * 		if the values of the column are not of the given class
	 */
	public static <T> ObjectReader<T> objectReader(Column column, Class<T> type) {
		if (!type.isAssignableFrom(column.type().elementType())) {
			throw new IllegalArgumentException("Column of type " + column.type() + " cannot be read as " + type.getName());
		}
		return new ObjectReader<>(column, type);
	}
}
