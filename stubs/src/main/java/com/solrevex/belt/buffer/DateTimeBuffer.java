/* Stand-in for the data science studio's API: a writable buffer of date-times (Belt). */
package com.solrevex.belt.buffer;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.DateTimeColumn;

import java.time.Instant;

/**
 * A buffer of date-times; {@code null} is missing. Without sub-second precision the nanoseconds are dropped.
 */
public final class DateTimeBuffer {

	private final Instant[] data;
	private final boolean subSecondPrecision;

	DateTimeBuffer(int length, boolean subSecondPrecision) {
		this.data = new Instant[length];
		this.subSecondPrecision = subSecondPrecision;
	}

	/**
	 * Sets the row to the given seconds since the epoch.
	 */
	public void set(int row, long epochSeconds) {
		data[row] = Instant.ofEpochSecond(epochSeconds);
	}

	/**
	 * Sets the row to the given seconds since the epoch and nanoseconds (0 to 999,999,999).
	 */
	public void set(int row, long epochSeconds, int nanos) {
		data[row] = Instant.ofEpochSecond(epochSeconds, subSecondPrecision ? nanos : 0);
	}

	/**
	 * Sets the row to the instant, {@code null} for missing.
	 */
	public void set(int row, Instant instant) {
		data[row] = instant == null || subSecondPrecision ? instant : Instant.ofEpochSecond(instant.getEpochSecond());
	}

	public Instant get(int row) {
		return data[row];
	}

	public int size() {
		return data.length;
	}

	/**
	 * @return a date-time column with a copy of the values
	 */
	public Column toColumn() {
		return new DateTimeColumn(data.clone(), subSecondPrecision);
	}
}
