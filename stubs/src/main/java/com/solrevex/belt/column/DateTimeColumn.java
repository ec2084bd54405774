/* Stand-in for the data science studio's API: a date-time column (Belt). */
package com.solrevex.belt.column;

import java.time.Instant;

/**
 * A {@link ColumnType#DATETIME} column holding {@link Instant}s, {@code null} is missing. Without sub-second
 * precision all values are whole seconds.
 */
public final class DateTimeColumn extends ObjectColumn {

	private final boolean subSecondPrecision;

	/**
	 * @param data
	 * 		the values, taken without copying
	 * @param subSecondPrecision
	 * 		whether the values keep nanoseconds
	 */
	public DateTimeColumn(Instant[] data, boolean subSecondPrecision) {
		super(ColumnType.DATETIME, data);
		this.subSecondPrecision = subSecondPrecision;
	}

	/**
	 * @return whether the values keep fractions of seconds
	 */
	public boolean hasSubSecondPrecision() {
		return subSecondPrecision;
	}
}
