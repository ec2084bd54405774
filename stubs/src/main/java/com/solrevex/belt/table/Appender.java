/* Stand-in for the data science studio's API: appends tables row-wise (Belt). */
package com.solrevex.belt.table;

import com.solrevex.belt.column.CategoricalColumn;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.column.DateTimeColumn;
import com.solrevex.belt.column.Dictionary;
import com.solrevex.belt.column.NumericColumn;
import com.solrevex.belt.column.ObjectColumn;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.util.ColumnMetaData;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleConsumer;

/**
 * Appends tables with the same column labels and types below each other.
 */
public final class Appender {

	private Appender() {
		throw new AssertionError("Utility class");
	}

	/**
	 * Appends the tables in order. The result has the labels, column order and meta data of the first table; nominal
	 * dictionaries are merged, values keep their first index. No tables give an empty table.
	 *
	 * @param tables
	 * 		the tables
	 * @param progressCallback
	 * 		receives the progress between 0 and 1 after each column, can be {@code null}
	 * @param context
	 * 		the context
	 * @return the appended table
	 * @throws IllegalArgumentException
	 * 		if the tables differ in labels or column types
	 */
	public static Table append(List<Table> tables, DoubleConsumer progressCallback, Context context) {
		if (tables.isEmpty()) {
			return new Table(0, new ArrayList<>(), new ArrayList<>(), new HashMap<>());
		}
		Table first = tables.get(0);
		int height = 0;
		for (Table table : tables) {
			if (table.width() != first.width() || !table.labels().containsAll(first.labels())) {
				throw new IllegalArgumentException("Tables to append have different columns");
			}
			height += table.height();
		}
		List<Column> columns = new ArrayList<>();
		Map<String, List<ColumnMetaData>> metaData = new HashMap<>();
		for (int i = 0; i < first.width(); i++) {
			String label = first.label(i);
			List<Column> parts = new ArrayList<>();
			for (Table table : tables) {
				Column part = table.column(label);
				if (part.type() != first.column(i).type()) {
					throw new IllegalArgumentException("Column " + label + " has different types in the tables");
				}
				parts.add(part);
			}
			columns.add(append(parts, height));
			metaData.put(label, first.getMetaData(label));
			if (progressCallback != null) {
				progressCallback.accept((i + 1.0) / first.width());
			}
		}
		return new Table(height, new ArrayList<>(first.labels()), columns, metaData);
	}

	@SuppressWarnings("unchecked")
	private static Column append(List<Column> parts, int height) {
		ColumnType<?> type = parts.get(0).type();
		int row = 0;
		if (type.category() == Column.Category.NUMERIC) {
			double[] data = new double[height];
			for (Column part : parts) {
				for (int j = 0; j < part.size(); j++) {
					data[row++] = part.getNumeric(j);
				}
			}
			return new NumericColumn((ColumnType<Double>) type, data);
		} else if (type.category() == Column.Category.CATEGORICAL) {
			Dictionary firstDictionary = parts.get(0).getDictionary();
			List<String> values = new ArrayList<>(firstDictionary.values());
			Map<String, Integer> indices = new HashMap<>();
			for (int j = 1; j < values.size(); j++) {
				indices.putIfAbsent(values.get(j), j);
			}
			int[] data = new int[height];
			for (Column part : parts) {
				Dictionary dictionary = part.getDictionary();
				for (int j = 0; j < part.size(); j++) {
					String value = dictionary.get(part.getCategory(j));
					data[row++] = value == null ? 0 : indices.computeIfAbsent(value, v -> {
						values.add(v);
						return values.size() - 1;
					});
				}
			}
			boolean isBoolean = firstDictionary.isBoolean() && values.size() <= 3;
			return new CategoricalColumn(data, new Dictionary(values, isBoolean, firstDictionary.getPositiveIndex()));
		} else if (type == ColumnType.DATETIME) {
			Instant[] data = new Instant[height];
			boolean subSecond = false;
			for (Column part : parts) {
				subSecond |= ((DateTimeColumn) part).hasSubSecondPrecision();
				for (int j = 0; j < part.size(); j++) {
					data[row++] = (Instant) part.getObject(j);
				}
			}
			return new DateTimeColumn(data, subSecond);
		} else {
			Object[] data = new Object[height];
			for (Column part : parts) {
				for (int j = 0; j < part.size(); j++) {
					data[row++] = part.getObject(j);
				}
			}
			return new ObjectColumn(type, data);
		}
	}
}
