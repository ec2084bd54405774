/*
 * Collects function calls, a data exchange mode with parameters, extra function arguments and
 * environment properties, then builds a chain from them. The add and set calls may come in any
 * order before build, and each returns the builder.
 */
package com.lanveto.ai.pel.operator.wrapper;

import com.lanveto.ai.pel.python.bridge.DataExchangeMode;
import com.solrevex.tools.ValidationUtilV2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builder for a {@link PythonFunctionChain}.
 */
public final class PythonFunctionChainBuilder {

	private final List<PythonFunctionCall> functions = new ArrayList<>();
	/**
	 * NETWORK is the default, so build works without a call to setDataExchangeMode.
	 */
	private DataExchangeMode dataExchangeMode = DataExchangeMode.NETWORK;
	private final Map<String, Object> dataExchangeParameters = new HashMap<>();
	private final Map<String, String> additionalFunctionArgs = new HashMap<>();
	private final Map<String, String> environmentProperties = new HashMap<>();

	public PythonFunctionChainBuilder addFunction(PythonFunctionCall functionCall) {
		functions.add(ValidationUtilV2.requireNonNull(functionCall, "functionCall"));
		return this;
	}

	public PythonFunctionChainBuilder setDataExchangeMode(DataExchangeMode dataExchangeMode) {
		this.dataExchangeMode =
				ValidationUtilV2.requireNonNull(dataExchangeMode, "dataExchangeMode");
		return this;
	}

	public PythonFunctionChainBuilder addDataExchangeProperty(String key, Object value) {
		// putIfAbsent keeps the first value for a key, so adding key "a" twice keeps the first
		// value and ignores the second. Empty keys are rejected but values are not checked, and
		// the two methods below behave the same.
		dataExchangeParameters.putIfAbsent(ValidationUtilV2.requireNonEmptyString(key, "key"), value);
		return this;
	}

	public PythonFunctionChainBuilder addAdditionalFunctionArgument(String key, String value) {
		additionalFunctionArgs.putIfAbsent(ValidationUtilV2.requireNonEmptyString(key, "key"), value);
		return this;
	}

	public PythonFunctionChainBuilder addEnvironmentProperty(String key, String value) {
		environmentProperties.putIfAbsent(ValidationUtilV2.requireNonEmptyString(key, "key"), value);
		return this;
	}

	public PythonFunctionChain build() {
		// Only the data exchange parameters are copied here, by the data exchange object; the
		// other collections are passed on as they are.
		return new PythonFunctionChain(functions, new PythonDataExchange(dataExchangeMode,
				dataExchangeParameters), additionalFunctionArgs, environmentProperties);
	}
}
