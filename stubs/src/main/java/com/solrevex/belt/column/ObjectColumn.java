/* Stand-in for the data science studio's API: a column of objects (Belt), missing values are null. */
package com.solrevex.belt.column;

/**
 * A column of an object type (text, time, text list, text set, real array); {@code null} is missing.
 */
public class ObjectColumn extends Column {

	private final Object[] data;

	/**
	 * @param type
	 * 		the type, its element type is the class of the values
	 * @param data
	 * 		the values, taken without copying
	 */
	public ObjectColumn(ColumnType<?> type, Object[] data) {
		super(type);
		this.data = data;
	}

	@Override
	public int size() {
		return data.length;
	}

	@Override
	public Object getObject(int row) {
		return data[row];
	}
}
