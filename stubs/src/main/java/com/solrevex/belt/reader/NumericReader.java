/* Stand-in for the data science studio's API: reads a column as numbers (Belt). */
package com.solrevex.belt.reader;

import com.solrevex.belt.column.Column;

/**
 * Reads a numeric or categorical column row by row as doubles; missing values are {@code NaN}, categorical columns
 * give their category index. The position starts before the first row, {@link #read()} moves to the next row.
 */
public final class NumericReader {

	private final Column column;
	private int position = -1;

	NumericReader(Column column) {
		this.column = column;
	}

	/**
	 * @return the value of the next row
	 */
	public double read() {
		return column.getNumeric(++position);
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
