/* Stand-in for the data science studio's API: the value type of text list columns (Belt). */
package com.solrevex.belt.column.type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * An immutable list of texts, the value of a {@link com.solrevex.belt.column.ColumnType#TEXTLIST} column.
 */
public final class TextList implements Iterable<String> {

	private final List<String> values;

	/**
	 * @param values
	 * 		the texts in order, copied
	 */
	public TextList(Collection<String> values) {
		this.values = Collections.unmodifiableList(new ArrayList<>(values));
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
		return o instanceof TextList && values.equals(((TextList) o).values);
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
