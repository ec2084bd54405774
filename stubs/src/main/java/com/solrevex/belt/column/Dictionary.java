/* Stand-in for the data science studio's API: the dictionary of a categorical column (Belt). */
package com.solrevex.belt.column;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Maps the category indices of a categorical column to their values. Index {@code 0} is the missing value, the
 * values have the indices {@code 1} to {@link #size()}. A boolean dictionary has at most two values, one of them may
 * be the positive one.
 */
public final class Dictionary {

	private final List<String> values;
	private final boolean isBoolean;
	private final int positiveIndex;

	/**
	 * @param values
	 * 		the values by index, starting with {@code null} for index 0
	 * @param isBoolean
	 * 		whether the dictionary is boolean
	 * @param positiveIndex
	 * 		the index of the positive value of a boolean dictionary, {@code -1} if none
	 */
	public Dictionary(List<String> values, boolean isBoolean, int positiveIndex) {
		if (isBoolean && values.size() > 3) {
			throw new IllegalArgumentException("A boolean dictionary has at most two values");
		}
		this.values = Collections.unmodifiableList(new ArrayList<>(values));
		this.isBoolean = isBoolean;
		this.positiveIndex = isBoolean ? positiveIndex : -1;
	}

	/**
	 * @return the number of values (not counting the missing value)
	 */
	public int size() {
		return values.size() - 1;
	}

	/**
	 * @return the value for the category index, {@code null} for the missing value or an unknown index
	 */
	public String get(int index) {
		return index > 0 && index < values.size() ? values.get(index) : null;
	}

	public boolean isBoolean() {
		return isBoolean;
	}

	/**
	 * @return the index of the positive value of a boolean dictionary, {@code -1} if there is none
	 */
	public int getPositiveIndex() {
		return positiveIndex;
	}

	/**
	 * @return the values by index, starting with {@code null} for index 0
	 */
	public List<String> values() {
		return values;
	}

	@Override
	public String toString() {
		return values.subList(1, values.size()).toString();
	}
}
