/* Stand-in for the data science studio's API: a collection of IO objects delivered at one port. */
package com.solrevex.operator;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered collection of IO objects; elements may be collections themselves, and may be {@code null}.
 *
 * @param <T>
 * 		the element type
 */
public class IOObjectCollection<T extends IOObject> extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	private final List<T> objects = new ArrayList<>();

	public void add(T object) {
		objects.add(object);
	}

	/**
	 * @return the direct elements
	 */
	public List<T> getObjects() {
		return new ArrayList<>(objects);
	}

	/**
	 * @return the elements, with the elements of nested collections put in place of those collections
	 */
	@SuppressWarnings("unchecked")
	public List<T> getObjectsRecursive() {
		List<T> result = new ArrayList<>();
		for (T object : objects) {
			if (object instanceof IOObjectCollection) {
				result.addAll(((IOObjectCollection<T>) object).getObjectsRecursive());
			} else {
				result.add(object);
			}
		}
		return result;
	}

	/**
	 * @return the number of direct elements
	 */
	public int size() {
		return objects.size();
	}

	/**
	 * @param recursive
	 * 		whether to look at the elements of nested collections instead of the collections
	 * @return the most specific IO object class of all (non-null) elements, {@link IOObject} if there is none
	 */
	@SuppressWarnings("unchecked")
	public Class<? extends IOObject> getElementClass(boolean recursive) {
		Class<?> common = null;
		for (T object : recursive ? getObjectsRecursive() : objects) {
			if (object == null) {
				continue;
			}
			if (common == null) {
				common = object.getClass();
			}
			while (!common.isInstance(object)) {
				common = common.getSuperclass();
			}
		}
		if (common == null || !IOObject.class.isAssignableFrom(common)) {
			return IOObject.class;
		}
		return (Class<? extends IOObject>) common;
	}

	@Override
	public String toString() {
		return "Collection of " + objects.size() + " objects";
	}
}
