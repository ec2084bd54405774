/* Stand-in for the data science studio's API: the meta data of a Belt table at a port. */
package com.solrevex.operator.ports.metadata.table;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.Dictionary;
import com.solrevex.belt.table.Table;
import com.solrevex.operator.ports.metadata.MetaData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Meta data of an {@link IOTable}: the number of rows (if known) and the columns with their labels, types and
 * column meta data. The content is immutable.
 */
public class TableMetaData extends MetaData {

	private final int height;
	private final List<ColumnInfo> columns;

	/**
	 * Meta data of a table with unknown height and columns.
	 */
	public TableMetaData() {
		this(-1, Collections.emptyList());
	}

	/**
	 * @param height
	 * 		the number of rows, {@code -1} if unknown
	 * @param columns
	 * 		the columns in order
	 */
	public TableMetaData(int height, List<ColumnInfo> columns) {
		super(IOTable.class);
		this.height = height;
		this.columns = List.copyOf(columns);
	}

	/**
	 * Meta data describing the table, including the values of nominal columns.
	 */
	public TableMetaData(Table table) {
		this(table.height(), describe(table));
	}

	private static List<ColumnInfo> describe(Table table) {
		List<ColumnInfo> infos = new ArrayList<>();
		for (int i = 0; i < table.width(); i++) {
			Column column = table.column(i);
			Set<String> values = null;
			if (column.type().category() == Column.Category.CATEGORICAL) {
				Dictionary dictionary = column.getDictionary();
				values = new LinkedHashSet<>(dictionary.values().subList(1, dictionary.size() + 1));
			}
			infos.add(new ColumnInfo(table.label(i), column.type(), table.getMetaData(table.label(i)), values));
		}
		return infos;
	}

	/**
	 * @return the number of rows, {@code -1} if unknown
	 */
	public int height() {
		return height;
	}

	/**
	 * @return the columns in order
	 */
	public List<ColumnInfo> getColumns() {
		return columns;
	}

	/**
	 * @return the column with the label, {@code null} if there is none
	 */
	public ColumnInfo getColumn(String label) {
		return columns.stream().filter(c -> c.getLabel().equals(label)).findFirst().orElse(null);
	}

	@Override
	public String toString() {
		return getTitleForDescription() + " (" + columns.size() + " columns, " + (height < 0 ? "unknown number of" : height) + " rows)"
				+ (columns.isEmpty() ? "" : ": " + columns);
	}
}
