/* Stand-in for the data science studio's API: a parameter choosing one of fixed categories. */
package com.solrevex.parameter;

import java.util.Arrays;

/**
 * One of fixed categories. The value is the category name (an index is accepted and read as its name); the default
 * value is an index.
 */
public class ParameterTypeCategory extends ParameterType {

	private final String[] categories;

	public ParameterTypeCategory(String key, String description, String[] categories, int defaultIndex) {
		super(key, description);
		this.categories = categories.clone();
		setDefaultValue(defaultIndex);
	}

	public ParameterTypeCategory(String key, String description, String[] categories, int defaultIndex, boolean expert) {
		this(key, description, categories, defaultIndex);
		setExpert(expert);
	}

	/**
	 * @return the name of the category
	 * @throws ArrayIndexOutOfBoundsException
	 * 		if there is no such category
	 */
	public String getCategory(int index) {
		return categories[index];
	}

	public String[] getCategories() {
		return categories.clone();
	}

	public int getNumberOfCategories() {
		return categories.length;
	}

	/**
	 * @return the index of the category name, else of the index given as text, else -1
	 */
	public int getIndex(String value) {
		int index = Arrays.asList(categories).indexOf(value);
		if (index < 0 && value != null) {
			try {
				int parsed = Integer.parseInt(value.trim());
				if (parsed >= 0 && parsed < categories.length) {
					index = parsed;
				}
			} catch (NumberFormatException e) {
				// not an index
			}
		}
		return index;
	}

	@Override
	public String toString(Object value) {
		if (value instanceof Number) {
			int index = ((Number) value).intValue();
			return index >= 0 && index < categories.length ? categories[index] : null;
		}
		return super.toString(value);
	}

	@Override
	public String transformValue(String value) {
		int index = getIndex(value);
		return index >= 0 ? categories[index] : value;
	}
}
