/* Stand-in for the data science studio's API: factory of writable buffers (Belt). */
package com.solrevex.belt.buffer;

import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.column.type.RealArray;
import com.solrevex.belt.column.type.TextList;
import com.solrevex.belt.column.type.TextSet;

/**
 * Creates buffers that are filled row by row and then turned into columns.
 */
public final class Buffers {

	private Buffers() {
		throw new AssertionError("Utility class");
	}

	/**
	 * @param initialize
	 * 		if {@code true} all rows start missing ({@code NaN}), otherwise {@code 0}
	 */
	public static NumericBuffer realBuffer(int length, boolean initialize) {
		return new NumericBuffer(ColumnType.REAL, length, initialize);
	}

	/**
	 * @param initialize
	 * 		if {@code true} all rows start missing ({@code NaN}), otherwise {@code 0}
	 */
	public static NumericBuffer integer53BitBuffer(int length, boolean initialize) {
		return new NumericBuffer(ColumnType.INTEGER_53_BIT, length, initialize);
	}

	public static NominalBuffer nominalBuffer(int length) {
		return new NominalBuffer(length);
	}

	/**
	 * @param subSecondPrecision
	 * 		whether the values keep nanoseconds
	 * @param initialize
	 * 		rows always start missing here, the flag is accepted for callers
	 */
	public static DateTimeBuffer dateTimeBuffer(int length, boolean subSecondPrecision, boolean initialize) {
		return new DateTimeBuffer(length, subSecondPrecision);
	}

	/**
	 * @param initialize
	 * 		rows always start missing here, the flag is accepted for callers
	 */
	public static TimeBuffer timeBuffer(int length, boolean initialize) {
		return new TimeBuffer(length);
	}

	public static ObjectBuffer<String> textBuffer(int length) {
		return new ObjectBuffer<>(ColumnType.TEXT, length);
	}

	public static ObjectBuffer<TextList> textlistBuffer(int length) {
		return new ObjectBuffer<>(ColumnType.TEXTLIST, length);
	}

	public static ObjectBuffer<TextSet> textsetBuffer(int length) {
		return new ObjectBuffer<>(ColumnType.TEXTSET, length);
	}

	public static ObjectBuffer<RealArray> realarrayBuffer(int length) {
		return new ObjectBuffer<>(ColumnType.REALARRAY, length);
	}
}
