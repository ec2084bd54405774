/* Stand-in for the data science studio's API: the column types of the studio's table library (Belt). */
package com.solrevex.belt.column;

import com.solrevex.belt.column.type.RealArray;
import com.solrevex.belt.column.type.TextList;
import com.solrevex.belt.column.type.TextSet;

import java.time.Instant;
import java.time.LocalTime;

/**
 * The type of a {@link Column}: its id, its storage category and the class of its object values.
 *
 * @param <T>
 * 		the class of the values when read as objects
 */
public final class ColumnType<T> {

	public static final ColumnType<Double> REAL = new ColumnType<>(Column.TypeId.REAL, Column.Category.NUMERIC, Double.class);
	public static final ColumnType<Double> INTEGER_53_BIT = new ColumnType<>(Column.TypeId.INTEGER_53_BIT, Column.Category.NUMERIC, Double.class);
	public static final ColumnType<String> NOMINAL = new ColumnType<>(Column.TypeId.NOMINAL, Column.Category.CATEGORICAL, String.class);
	public static final ColumnType<String> TEXT = new ColumnType<>(Column.TypeId.TEXT, Column.Category.OBJECT, String.class);
	public static final ColumnType<LocalTime> TIME = new ColumnType<>(Column.TypeId.TIME, Column.Category.OBJECT, LocalTime.class);
	public static final ColumnType<Instant> DATETIME = new ColumnType<>(Column.TypeId.DATE_TIME, Column.Category.OBJECT, Instant.class);
	public static final ColumnType<TextList> TEXTLIST = new ColumnType<>(Column.TypeId.TEXT_LIST, Column.Category.OBJECT, TextList.class);
	public static final ColumnType<TextSet> TEXTSET = new ColumnType<>(Column.TypeId.TEXT_SET, Column.Category.OBJECT, TextSet.class);
	public static final ColumnType<RealArray> REALARRAY = new ColumnType<>(Column.TypeId.REAL_ARRAY, Column.Category.OBJECT, RealArray.class);

	private static final ColumnType<?>[] ALL = {REAL, INTEGER_53_BIT, NOMINAL, TEXT, TIME, DATETIME, TEXTLIST, TEXTSET, REALARRAY};

	private final Column.TypeId id;
	private final Column.Category category;
	private final Class<T> elementType;

	private ColumnType(Column.TypeId id, Column.Category category, Class<T> elementType) {
		this.id = id;
		this.category = category;
		this.elementType = elementType;
	}

	public Column.TypeId id() {
		return id;
	}

	public Column.Category category() {
		return category;
	}

	/**
	 * @return the class of the values when read as objects
	 */
	public Class<T> elementType() {
		return elementType;
	}

	/**
	 * @return the type with the given id
	 */
	public static ColumnType<?> forId(Column.TypeId id) {
		return ALL[id.ordinal()];
	}

	@Override
	public String toString() {
		return id.toString();
	}
}
