/* Stand-in for the data science studio's API: helpers between operators and Belt tables. */
package com.solrevex.tools.belt;

import com.solrevex.belt.execution.Context;
import com.solrevex.belt.execution.SequentialContext;
import com.solrevex.operator.Operator;

/**
 * Helpers between operators and Belt tables.
 */
public final class BeltTools {

	private BeltTools() {
		throw new AssertionError("Utility class");
	}

	/**
	 * @param operator
	 * 		the operator running table operations
	 * @return the context for the operator's table operations; the stand-in runs them sequentially
	 */
	public static Context getContext(Operator operator) {
		return new SequentialContext();
	}
}
