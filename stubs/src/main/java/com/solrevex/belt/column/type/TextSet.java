/* Stand-in for the data science studio's API: the value type of text set columns (Belt). */
package com.solrevex.belt.column.type;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An immutable set of texts, the value of a {@link com.solrevex.belt.column.ColumnType#TEXTSET} column. Duplicates
 * are dropped, the order of first appearance is kept.
 */
public final class TextSet implements Iterable<String> {

	private final Set<String> values;

	/**
	 * @param values
	 * 		the texts, copied
	 */
	public TextSet(Collection<String> values) {
		this.values = Collections.unmodifiableSet(new LinkedHashSet<>(values));
	}

	/**
	 * @return the number of texts
	 */
	public int size() {
		return values.size();
	}

	@Override
	public Iterator<String> iterator() {
		return values.iterator();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TextSet && values.equals(((TextSet) o).values);
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}

	@Override
	public String toString() {
		return values.toString();
	}
}
