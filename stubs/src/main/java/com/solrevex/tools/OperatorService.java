/* Stand-in for the data science studio's API: the registry of operator kinds. */
package com.solrevex.tools;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.tools.documentation.OperatorDocBundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * Holds the registered {@link OperatorDescription}s by key and creates operators from them.
 */
public final class OperatorService {

	private static final Map<String, OperatorDescription> DESCRIPTIONS = new LinkedHashMap<>();

	private OperatorService() {
		throw new AssertionError("Utility class");
	}

	/**
	 * Registers the description under its key. An operator is created once to check that this works.
	 *
	 * @param bundle
	 * 		documentation besides the description's own, not used by the stand-in
	 * @throws OperatorCreationException
	 * 		if another description has the key or the operator cannot be created
	 */
	public static void registerOperator(OperatorDescription description, OperatorDocBundle bundle)
			throws OperatorCreationException {
		String key = description.getKey();
		synchronized (DESCRIPTIONS) {
			OperatorDescription existing = DESCRIPTIONS.get(key);
			if (existing != null && existing != description) {
				throw new OperatorCreationException(OperatorCreationException.DUPLICATE_KEY_ERROR, key, null);
			}
		}
		description.createOperatorInstance();
		synchronized (DESCRIPTIONS) {
			DESCRIPTIONS.put(key, description);
		}
		LogService.getRoot().log(Level.FINE, () -> "Registered operator " + key);
	}

	/**
	 * Removes the description if it is the one registered under its key.
	 */
	public static void unregisterOperator(OperatorDescription description) {
		synchronized (DESCRIPTIONS) {
			DESCRIPTIONS.remove(description.getKey(), description);
		}
	}

	/**
	 * @return the description registered under the key, or {@code null}
	 */
	public static OperatorDescription getOperatorDescription(String key) {
		synchronized (DESCRIPTIONS) {
			return DESCRIPTIONS.get(key);
		}
	}

	/**
	 * @return the registered descriptions in registration order
	 */
	public static List<OperatorDescription> getOperatorDescriptions() {
		synchronized (DESCRIPTIONS) {
			return new ArrayList<>(DESCRIPTIONS.values());
		}
	}

	/**
	 * Creates an operator of the kind registered under the key.
	 *
	 * @throws OperatorCreationException
	 * 		if none is registered or it cannot be created
	 */
	public static Operator createOperator(String key) throws OperatorCreationException {
		OperatorDescription description = getOperatorDescription(key);
		if (description == null) {
			throw new OperatorCreationException(OperatorCreationException.NO_DESCRIPTION_ERROR, key, null);
		}
		return createOperator(description);
	}

	/**
	 * Creates an operator of the described kind.
	 */
	public static Operator createOperator(OperatorDescription description) throws OperatorCreationException {
		return description.createOperatorInstance();
	}
}
