/* Stand-in for the data science studio's API: a column of the studio's table library (Belt). */
package com.solrevex.belt.column;

/**
 * An immutable column of a {@link com.solrevex.belt.table.Table}. Missing values are {@code NaN} in numeric columns,
 * category index {@code 0} in categorical columns and {@code null} in object columns.
 */
public abstract class Column {

	/**
	 * How the values of a column are stored.
	 */
	public enum Category {
		CATEGORICAL, NUMERIC, OBJECT
	}

	/**
	 * The identifiers of the column types.
	 */
	public enum TypeId {
		REAL, INTEGER_53_BIT, NOMINAL, TEXT, TIME, DATE_TIME, TEXT_LIST, TEXT_SET, REAL_ARRAY
	}

	private final ColumnType<?> type;

	protected Column(ColumnType<?> type) {
		this.type = type;
	}

	/**
	 * @return the type of this column
	 */
	public ColumnType<?> type() {
		return type;
	}

	/**
	 * @return the number of rows
	 */
	public abstract int size();

	/**
	 * @return the dictionary of a categorical column
	 * @throws UnsupportedOperationException
	 * 		if the column is not categorical
	 */
	public Dictionary getDictionary() {
		throw new UnsupportedOperationException("Column of type " + type + " has no dictionary");
	}

	/**
	 * @return the numeric value of the row; {@code NaN} if missing. Categorical columns give their category index.
	 */
	public double getNumeric(int row) {
		throw new UnsupportedOperationException("Column of type " + type + " cannot be read as numbers");
	}

	/**
	 * @return the category index of the row, {@code 0} if missing
	 */
	public int getCategory(int row) {
		throw new UnsupportedOperationException("Column of type " + type + " is not categorical");
	}

	/**
	 * @return the value of the row as an object, {@code null} if missing
	 */
	public abstract Object getObject(int row);

	@Override
	public String toString() {
		return type + " column (" + size() + " rows)";
	}
}
