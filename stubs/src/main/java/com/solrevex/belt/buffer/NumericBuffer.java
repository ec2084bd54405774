/* Stand-in for the data science studio's API: a writable buffer of numbers (Belt). */
package com.solrevex.belt.buffer;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.column.NumericColumn;

import java.util.Arrays;

/**
 * A buffer of doubles for a real or integer column; {@code NaN} is missing. Integer buffers round their values.
 */
public final class NumericBuffer {

	private final ColumnType<Double> type;
	private final double[] data;

	NumericBuffer(ColumnType<Double> type, int length, boolean initialize) {
		this.type = type;
		this.data = new double[length];
		if (initialize) {
			Arrays.fill(data, Double.NaN);
		}
	}

	/**
	 * Sets the value of the row; integer buffers round finite values.
	 */
	public void set(int row, double value) {
		data[row] = type == ColumnType.INTEGER_53_BIT && Double.isFinite(value) ? Math.round(value) : value;
	}

	public double get(int row) {
		return data[row];
	}

	public int size() {
		return data.length;
	}

	/**
	 * @return a column with a copy of the values
	 */
	public Column toColumn() {
		return new NumericColumn(type, data.clone());
	}
}
