package com.lanveto.ai.pel.operator.wrapper;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Where the result of a {@link PythonFunctionOutput} goes.
 */
public enum PythonFunctionTargetType {
	/**
	 * The result is sent back to SolreVex.
	 */
	SOLREVEX("solrevex"),
	/**
	 * The result is kept in the Python cache under the output's id.
	 */
	PYTHON("python"),
	/**
	 * The result is dropped.
	 */
	DISCARD("discard");

	private final String key;

	PythonFunctionTargetType(String key) {
		this.key = key;
	}

	/**
	 * @return the key used in JSON serialized data.
	 */
	@JsonValue
	public String getKey() {
		return key;
	}

	@Override
	public String toString() {
		return key;
	}
}
