/* Stand-in for the data science studio's API: builds a nominal column from category indices (Belt). */
package com.solrevex.belt.column.io;

import com.solrevex.belt.column.CategoricalColumn;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.Dictionary;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Builds a nominal column from category indices given in byte buffers, row after row. Index {@code 0} is missing;
 * rows not put stay missing.
 */
public final class NominalColumnBuilder {

	private final List<String> dictionary = new ArrayList<>();
	private final int[] data;
	private int position;

	/**
	 * @param dictionary
	 * 		the values in index order; the missing value {@code null} comes first
	 * @param length
	 * 		the number of rows
	 */
	public NominalColumnBuilder(Set<String> dictionary, int length) {
		this.dictionary.add(null);
		for (String value : dictionary) {
			if (value != null) {
				this.dictionary.add(value);
			}
		}
		this.data = new int[length];
	}

	/**
	 * Puts the remaining ints of the buffer (in its byte order) as category indices of the next rows.
	 */
	public NominalColumnBuilder putIntegers(ByteBuffer buffer) {
		while (buffer.remaining() >= Integer.BYTES) {
			put(buffer.getInt());
		}
		return this;
	}

	/**
	 * Puts the remaining bytes of the buffer (unsigned) as category indices of the next rows.
	 */
	public NominalColumnBuilder putBytes(ByteBuffer buffer) {
		while (buffer.hasRemaining()) {
			put(Byte.toUnsignedInt(buffer.get()));
		}
		return this;
	}

	private void put(int index) {
		if (index < 0 || index >= dictionary.size()) {
			throw new IllegalArgumentException("Category index " + index + " is not in the dictionary");
		}
		data[position++] = index;
	}

	/**
	 * @return the nominal column
	 */
	public Column toColumn() {
		return new CategoricalColumn(data.clone(), new Dictionary(dictionary, false, -1));
	}

	/**
	 * @param positiveIndex
	 * 		the category index of the positive value, {@code -1} if there is none
	 * @return the nominal column with a boolean dictionary
	 */
	public Column toBooleanColumn(int positiveIndex) {
		return new CategoricalColumn(data.clone(), new Dictionary(dictionary, true, positiveIndex));
	}
}
