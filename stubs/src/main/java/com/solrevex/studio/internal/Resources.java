/* Stand-in for the data science studio's API: resources the studio gives to operators. */
package com.solrevex.studio.internal;

import com.solrevex.core.concurrency.ConcurrencyContext;
import com.solrevex.operator.Operator;
import com.solrevex.studio.concurrency.internal.SequentialConcurrencyContext;

/**
 * Resources for operators.
 */
public final class Resources {

	private Resources() {
		throw new AssertionError("Utility class");
	}

	/**
	 * @return a context running the operator's tasks in order, stopped when the operator's process is stopped
	 */
	public static ConcurrencyContext getConcurrencyContext(Operator operator) {
		return new SequentialConcurrencyContext(() -> operator.getProcess() != null && operator.getProcess().shouldStop());
	}
}
