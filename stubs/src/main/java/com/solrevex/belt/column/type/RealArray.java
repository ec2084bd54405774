/* Stand-in for the data science studio's API: the value type of real array columns (Belt). */
package com.solrevex.belt.column.type;

import java.util.Arrays;
import java.util.PrimitiveIterator;

/**
 * An immutable array of doubles, the value of a {@link com.solrevex.belt.column.ColumnType#REALARRAY} column.
 */
public final class RealArray {

	private final double[] values;

	/**
	 * @param values
	 * 		the values, copied
	 */
	public RealArray(double[] values) {
		this.values = values.clone();
	}

	/**
	 * @return the number of elements
	 */
	public int size() {
		return values.length;
	}

	/**
	 * @return an iterator over the elements
	 */
	public PrimitiveIterator.OfDouble iterator() {
		return Arrays.stream(values).iterator();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof RealArray && Arrays.equals(values, ((RealArray) o).values);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(values);
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}
}
