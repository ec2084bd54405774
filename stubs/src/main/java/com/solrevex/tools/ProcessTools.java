/* Stand-in for the data science studio's API: helpers between operators and processes. */
package com.solrevex.tools;

import com.solrevex.Process;
import com.solrevex.operator.Operator;

/**
 * Helpers between operators and their processes.
 */
public final class ProcessTools {

	private ProcessTools() {
		throw new AssertionError("Utility class");
	}

	/**
	 * @return the process the operator belongs to, or {@code null} if it belongs to none
	 */
	public static Process getParentProcess(Operator operator) {
		return operator == null ? null : operator.getProcess();
	}
}
