/* Stand-in for the data science studio's API: converts IO objects at ports into the class an operator expects. */
package com.solrevex.adaption.belt;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.InputPort;

/**
 * Converts IO objects delivered at a port into the class the receiving operator expects. The stand-in has a single
 * table representation ({@link IOTable}), so an object is convertible exactly when it already is of the expected
 * class.
 */
public final class AtPortConverter {

	private AtPortConverter() {
		throw new AssertionError("Utility class");
	}

	/**
	 * @return whether objects of the class {@code from} can be converted to the class {@code to}
	 */
	public static boolean isConvertible(Class<?> from, Class<?> to) {
		return from != null && to != null && to.isAssignableFrom(from);
	}

	/**
	 * @param object
	 * 		the object to convert
	 * @param port
	 * 		the port the object is at
	 * @return the converted object
	 * @throws IllegalArgumentException
	 * 		if the object cannot be converted
	 */
	public static IOObject convert(IOObject object, InputPort port) {
		if (!isConvertible(object.getClass(), IOTable.class)) {
			throw new IllegalArgumentException("Cannot convert " + object.getClass().getName() + " to a table");
		}
		return object;
	}
}
