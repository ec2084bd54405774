/*
 * Pairs a data exchange mode with its parameters for a chain of Python function calls, as built by
 * the chain builder.
 */
package com.lanveto.ai.pel.operator.wrapper;

import com.lanveto.ai.pel.python.bridge.DataExchangeMode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Information required for the data exchange when calling multiple Python functions.
 */
public class PythonDataExchange {

	private final DataExchangeMode mode;
	private final Map<String, Object> parameters;

	PythonDataExchange(DataExchangeMode mode, Map<String, Object> parameters) {
		this.mode = mode;
		// The copy keeps later changes to the caller's map, such as further builder calls, out of
		// this object.
		this.parameters = new HashMap<>(parameters);
	}

	public DataExchangeMode getMode() {
		return mode;
	}

	public Map<String, Object> getParameters() {
		return Collections.unmodifiableMap(parameters);
	}

	@Override
	public String toString() {
		return "PythonDataExchange{" +
				"mode=" + mode +
				", parameters=" + parameters +
				'}';
	}
}
