package com.lanveto.ai.pel.operator;

import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;

import java.util.Arrays;

/**
 * The error key is "pel.<namespace>.<pyErrorId>". For example, namespace "abc" and id "bad" give
 * "pel.abc.bad".
 */
public class PythonOperatorUserError extends UserError {

	/**
	 * Creates a new PyOpError from the passed arguments.
	 *
	 * @param operator
	 * 		the operator which failed
	 * @param pyErrorId
	 * 		the error id as specified in the annotations of the python script
	 * @param arguments
	 * 		the format arguments of the message
	 */
	public PythonOperatorUserError(PythonOperator operator, String pyErrorId, String... arguments) {
		//noinspection ConfusingArgumentToVarargsMethod
		super(operator, "pel."
				+ operator.getPythonOperatorDescription().getExtension().getNamespace()
				+ "." + pyErrorId, Arrays.stream(arguments).toArray());

	}

	/**
	 * Gets the error message with the 'name' key.
	 */
	public String getErrorName() {
		// Looks up the "name" entry of the error key, with the given default text.
		return OperatorException.getErrorMessage(getErrorIdentifier(), "name", "Python operator error", getArguments());
	}

	/**
	 * Gets the error message with the 'long' key.
	 */
	public String getDetails() {
		// Looks up the "long" entry of the error key, with a pointer to the log as the default.
		return OperatorException.getErrorMessage(getErrorIdentifier(), "long", "See log for additional information.",
				getArguments());
	}

}
