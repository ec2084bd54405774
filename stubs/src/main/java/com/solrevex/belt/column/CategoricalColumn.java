/* Stand-in for the data science studio's API: a categorical (nominal) column (Belt). */
package com.solrevex.belt.column;

/**
 * A {@link ColumnType#NOMINAL} column holding category indices into its {@link Dictionary}; index {@code 0} is
 * missing.
 */
public final class CategoricalColumn extends Column {

	private final int[] data;
	private final Dictionary dictionary;

	/**
	 * @param data
	 * 		the category indices, taken without copying
	 * @param dictionary
	 * 		the dictionary
	 */
	public CategoricalColumn(int[] data, Dictionary dictionary) {
		super(ColumnType.NOMINAL);
		this.data = data;
		this.dictionary = dictionary;
	}

	@Override
	public int size() {
		return data.length;
	}

	@Override
	public Dictionary getDictionary() {
		return dictionary;
	}

	@Override
	public double getNumeric(int row) {
		return data[row] == 0 ? Double.NaN : data[row];
	}

	@Override
	public int getCategory(int row) {
		return data[row];
	}

	@Override
	public Object getObject(int row) {
		return dictionary.get(data[row]);
	}
}
