/* Stand-in for the data science studio's API: builds tables (Belt). */
package com.solrevex.belt.table;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.util.ColumnMetaData;
import com.solrevex.belt.util.ColumnRole;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects labelled columns of one height and their meta data into a {@link Table}. A column has at most one
 * {@link ColumnRole}.
 */
public final class TableBuilder {

	private final int height;
	private final LinkedHashMap<String, Column> columns = new LinkedHashMap<>();
	private final Map<String, List<ColumnMetaData>> metaData = new HashMap<>();

	TableBuilder(int height) {
		this.height = height;
	}

	TableBuilder(Table table) {
		this(table.height());
		for (int i = 0; i < table.width(); i++) {
			columns.put(table.label(i), table.column(i));
			List<ColumnMetaData> md = table.getMetaData(table.label(i));
			if (!md.isEmpty()) {
				metaData.put(table.label(i), new ArrayList<>(md));
			}
		}
	}

	/**
	 * Adds a column at the end.
	 *
	 * @throws IllegalArgumentException
	 * 		if the label is taken or the column height differs
	 */
	public TableBuilder add(String label, Column column) {
		if (columns.containsKey(label)) {
			throw new IllegalArgumentException("Duplicate column label " + label);
		}
		checkHeight(label, column);
		columns.put(label, column);
		return this;
	}

	/**
	 * Replaces the column with the label, keeping its position and meta data.
	 *
	 * @throws IllegalArgumentException
	 * 		if there is no such column or the column height differs
	 */
	public TableBuilder replace(String label, Column column) {
		checkLabel(label);
		checkHeight(label, column);
		columns.put(label, column);
		return this;
	}

	/**
	 * Adds meta data to the column; a role replaces an earlier role.
	 *
	 * @throws IllegalArgumentException
	 * 		if there is no such column
	 */
	public TableBuilder addMetaData(String label, ColumnMetaData columnMetaData) {
		checkLabel(label);
		List<ColumnMetaData> list = metaData.computeIfAbsent(label, l -> new ArrayList<>());
		if (columnMetaData instanceof ColumnRole) {
			list.removeIf(ColumnRole.class::isInstance);
		}
		if (!list.contains(columnMetaData)) {
			list.add(columnMetaData);
		}
		return this;
	}

	/**
	 * @param context
	 * 		the context
	 * @return the table
	 */
	public Table build(Context context) {
		Map<String, List<ColumnMetaData>> md = new HashMap<>();
		metaData.forEach((label, list) -> md.put(label, new ArrayList<>(list)));
		return new Table(height, new ArrayList<>(columns.keySet()), new ArrayList<>(columns.values()), md);
	}

	private void checkLabel(String label) {
		if (!columns.containsKey(label)) {
			throw new IllegalArgumentException("No column with label " + label);
		}
	}

	private void checkHeight(String label, Column column) {
		if (column.size() != height) {
			throw new IllegalArgumentException("Column " + label + " has " + column.size() + " rows, not " + height);
		}
	}
}
