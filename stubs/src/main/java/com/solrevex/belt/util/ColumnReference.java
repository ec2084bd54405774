/* Stand-in for the data science studio's API: a reference from one column to another (Belt). */
package com.solrevex.belt.util;

import java.util.Objects;

/**
 * Column meta data referencing another column and optionally a value of it (e.g. a score column refers to the
 * prediction column and the predicted value).
 */
public final class ColumnReference implements ColumnMetaData {

	private final String column;
	private final String value;

	/**
	 * @param column
	 * 		the label of the referenced column
	 * @param value
	 * 		the referenced value, can be {@code null}
	 */
	public ColumnReference(String column, String value) {
		this.column = column;
		this.value = value;
	}

	public String getColumn() {
		return column;
	}

	public String getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ColumnReference && Objects.equals(column, ((ColumnReference) o).column)
				&& Objects.equals(value, ((ColumnReference) o).value);
	}

	@Override
	public int hashCode() {
		return Objects.hash(column, value);
	}

	@Override
	public String toString() {
		return "reference to " + column + (value == null ? "" : " (" + value + ")");
	}
}
