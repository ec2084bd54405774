/* Stand-in for the data science studio's API: a numeric column (Belt), missing values are NaN. */
package com.solrevex.belt.column;

/**
 * A column of type {@link ColumnType#REAL} or {@link ColumnType#INTEGER_53_BIT} holding doubles.
 */
public final class NumericColumn extends Column {

	private final double[] data;

	/**
	 * @param type
	 * 		a numeric type
	 * @param data
	 * 		the values, taken without copying
	 */
	public NumericColumn(ColumnType<Double> type, double[] data) {
		super(type);
		this.data = data;
	}

	@Override
	public int size() {
		return data.length;
	}

	@Override
	public double getNumeric(int row) {
		return data[row];
	}

	@Override
	public Object getObject(int row) {
		return Double.isNaN(data[row]) ? null : data[row];
	}
}
