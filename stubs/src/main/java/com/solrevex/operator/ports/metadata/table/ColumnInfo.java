/* Stand-in for the data science studio's API: meta data of one table column. */
package com.solrevex.operator.ports.metadata.table;

import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.util.ColumnMetaData;
import com.solrevex.belt.util.ColumnRole;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The label, type, column meta data and (for nominal columns, if known) the values of a table column.
 */
public final class ColumnInfo {

	private final String label;
	private final ColumnType<?> type;
	private final List<ColumnMetaData> metaData;
	private final Set<String> dictionaryValues;

	/**
	 * @param dictionaryValues
	 * 		the values of a nominal column, {@code null} if unknown or not nominal
	 */
	public ColumnInfo(String label, ColumnType<?> type, List<ColumnMetaData> metaData, Set<String> dictionaryValues) {
		this.label = label;
		this.type = type;
		this.metaData = List.copyOf(metaData);
		this.dictionaryValues = dictionaryValues == null ? null
				: Collections.unmodifiableSet(new LinkedHashSet<>(dictionaryValues));
	}

	public String getLabel() {
		return label;
	}

	public ColumnType<?> getType() {
		return type;
	}

	public List<ColumnMetaData> getMetaData() {
		return metaData;
	}

	/**
	 * @return the role of the column, {@code null} for a regular column
	 */
	public ColumnRole getRole() {
		return metaData.stream().filter(ColumnRole.class::isInstance).map(ColumnRole.class::cast).findFirst()
				.orElse(null);
	}

	/**
	 * @return the values of a nominal column, {@code null} if unknown or not nominal
	 */
	public Set<String> getDictionaryValues() {
		return dictionaryValues;
	}

	@Override
	public String toString() {
		ColumnRole role = getRole();
		return label + " (" + type + (role == null ? "" : ", " + role) + ")";
	}
}
