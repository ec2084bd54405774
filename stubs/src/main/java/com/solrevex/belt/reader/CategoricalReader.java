/* Stand-in for the data science studio's API: reads category indices of a column (Belt). */
package com.solrevex.belt.reader;

import com.solrevex.belt.column.Column;

/**
 * Reads a categorical column row by row as category indices; {@code 0} is missing. The position starts before the
 * first row, {@link #read()} moves to the next row.
 */
public final class CategoricalReader {

	private final Column column;
	private int position = -1;

	CategoricalReader(Column column) {
		this.column = column;
	}

	/**
	 * @return the category index of the next row
	 */
	public int read() {
		return column.getCategory(++position);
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
