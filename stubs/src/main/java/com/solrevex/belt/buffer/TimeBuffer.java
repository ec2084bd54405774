/* Stand-in for the data science studio's API: a writable buffer of times of day (Belt). */
package com.solrevex.belt.buffer;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.column.ObjectColumn;

import java.time.LocalTime;

/**
 * A buffer of times of day; {@code null} is missing.
 */
public final class TimeBuffer {

	private final LocalTime[] data;

	TimeBuffer(int length) {
		this.data = new LocalTime[length];
	}

	/**
	 * Sets the row to the given nanoseconds of the day.
	 */
	public void set(int row, long nanoOfDay) {
		data[row] = LocalTime.ofNanoOfDay(nanoOfDay);
	}

	/**
	 * Sets the row to the time, {@code null} for missing.
	 */
	public void set(int row, LocalTime time) {
		data[row] = time;
	}

	public LocalTime get(int row) {
		return data[row];
	}

	public int size() {
		return data.length;
	}

	/**
	 * @return a time column with a copy of the values
	 */
	public Column toColumn() {
		return new ObjectColumn(ColumnType.TIME, data.clone());
	}
}
