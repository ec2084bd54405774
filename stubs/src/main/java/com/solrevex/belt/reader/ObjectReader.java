/* Stand-in for the data science studio's API: reads a column as objects (Belt). */
package com.solrevex.belt.reader;

import com.solrevex.belt.column.Column;

/**
 * Reads a column row by row as objects; missing values are {@code null}, categorical columns give their values. The
 * position starts before the first row, {@link #read()} moves to the next row.
 *
 * @param <T>
 * 		the class of the values
 */
public final class ObjectReader<T> {

	private final Column column;
	private final Class<T> type;
	private int position = -1;

	ObjectReader(Column column, Class<T> type) {
		this.column = column;
		this.type = type;
	}

	/**
	 * @return the value of the next row
	 */
	public T read() {
		return type.cast(column.getObject(++position));
	}

	/**
	 * @return whether there is a next row
	 */
	public boolean hasRemaining() {
		return position < column.size() - 1;
	}

	/**
	 * Sets the position, the next {@link #read()} returns the row {@code position + 1}.
	 */
	public void setPosition(int position) {
		this.position = position;
	}
}
