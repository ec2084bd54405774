/* Stand-in for the data science studio's API: an immutable table of labelled columns (Belt). */
package com.solrevex.belt.table;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.util.ColumnMetaData;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * An immutable table: columns of equal height with unique labels, and meta data per column. Built with a
 * {@link TableBuilder}.
 */
public final class Table {

	private final int height;
	private final List<String> labels;
	private final List<Column> columns;
	private final Map<String, List<ColumnMetaData>> metaData;

	Table(int height, List<String> labels, List<Column> columns, Map<String, List<ColumnMetaData>> metaData) {
		this.height = height;
		this.labels = Collections.unmodifiableList(labels);
		this.columns = Collections.unmodifiableList(columns);
		this.metaData = metaData;
	}

	/**
	 * @return the number of rows
	 */
	public int height() {
		return height;
	}

	/**
	 * @return the number of columns
	 */
	public int width() {
		return columns.size();
	}

	public Column column(int index) {
		return columns.get(index);
	}

	/**
	 * @throws IllegalArgumentException
	 * 		if there is no column with this label
	 */
	public Column column(String label) {
		int index = labels.indexOf(label);
		if (index < 0) {
			throw new IllegalArgumentException("No column with label " + label);
		}
		return columns.get(index);
	}

	public String label(int index) {
		return labels.get(index);
	}

	public List<String> labels() {
		return labels;
	}

	public List<Column> columnList() {
		return columns;
	}

	/**
	 * @return the meta data of the column, empty if it has none
	 */
	public List<ColumnMetaData> getMetaData(String label) {
		return Collections.unmodifiableList(metaData.getOrDefault(label, Collections.emptyList()));
	}

	@Override
	public String toString() {
		return "Table (" + width() + "x" + height + ")\n" + String.join(" | ", labels);
	}
}
