/* Stand-in for the data science studio's API: a writable buffer of objects (Belt). */
package com.solrevex.belt.buffer;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.column.ObjectColumn;

/**
 * A buffer of objects (text, text lists, text sets, real arrays); {@code null} is missing.
 *
 * @param <T>
 * 		the class of the values
 */
public final class ObjectBuffer<T> {

	private final ColumnType<T> type;
	private final Object[] data;

	ObjectBuffer(ColumnType<T> type, int length) {
		this.type = type;
		this.data = new Object[length];
	}

	public void set(int row, T value) {
		data[row] = value;
	}

	public T get(int row) {
		return type.elementType().cast(data[row]);
	}

	public int size() {
		return data.length;
	}

	/**
	 * @return a column with a copy of the values
	 */
	public Column toColumn() {
		return new ObjectColumn(type, data.clone());
	}
}
