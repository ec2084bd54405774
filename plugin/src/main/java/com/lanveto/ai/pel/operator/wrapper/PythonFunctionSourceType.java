package com.lanveto.ai.pel.operator.wrapper;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Where the value of a {@link PythonFunctionInput} comes from.
 */
public enum PythonFunctionSourceType {
	/**
	 * Data sent by SolreVex; the value names the data.
	 */
	SOLREVEX("solrevex"),
	/**
	 * The value itself is the input.
	 */
	PROVIDED("provided"),
	/**
	 * An object kept in the Python cache; the value is its id or a list of ids.
	 */
	PYTHON("python"),
	/**
	 * An object kept by another Python server; the value holds {@code object_id} and {@code remote_id}.
	 */
	REMOTE("remote");

	private final String key;

	PythonFunctionSourceType(String key) {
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
