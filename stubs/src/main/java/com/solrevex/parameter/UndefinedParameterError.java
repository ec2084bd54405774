/* Stand-in for the data science studio's API: a parameter has neither a value nor a default. */
package com.solrevex.parameter;

import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;

/**
 * A parameter has neither a value nor a default; error id {@code undefined_parameter} with the key as argument.
 */
public class UndefinedParameterError extends UserError {

	private static final long serialVersionUID = 1L;

	private final String key;

	public UndefinedParameterError(String key, Operator operator) {
		super(operator, "undefined_parameter", key);
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
