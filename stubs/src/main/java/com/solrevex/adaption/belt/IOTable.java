/* Stand-in for the data science studio's API: the IO object carrying a Belt table between operators. */
package com.solrevex.adaption.belt;

import com.solrevex.belt.table.Table;
import com.solrevex.operator.ResultObjectAdapter;

import java.util.Objects;

/**
 * Wraps a {@link Table} so that it can be delivered at operator ports.
 */
public class IOTable extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	private final Table table;

	/**
	 * @param table
	 * 		the table, not {@code null}
	 */
	public IOTable(Table table) {
		this.table = Objects.requireNonNull(table, "table must not be null");
	}

	/**
	 * @return the wrapped table
	 */
	public Table getTable() {
		return table;
	}

	@Override
	public String toString() {
		return table.toString();
	}
}
