/*
 * Accumulates the settings for a sequence of Python function calls and builds a
 * PythonFunctionChain from them. Calls keep the order they were added in, the data exchange mode
 * stays FILE_SYSTEM until replaced, and three maps collect data exchange parameters, extra
 * function arguments and environment variables. Every setter passes its argument through
 * ValidationUtilV2 and returns the builder for chaining.
 */
package com.lanveto.ai.pel.operator.wrapper;

import com.lanveto.ai.pel.python.bridge.DataExchangeMode;
import com.solrevex.tools.ValidationUtilV2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The {@code PythonFunctionChainBuilder} is a helper class to create objects representing series of
 * function calls. The signature looks as follows: <pre><code>
 * PythonFunctionChain signature = new PythonFunctionChainBuilder()
 *          .addFunction(functionCall)
 *          .addFunction(functionCall)
 *          .addFunction(functionCall)
 *          .setDataExchangeMode(dataExchangeMode)
 *          .addDataExchangeProperty(propertyName, propertyValue)
 *          .addAdditionalFunctionArgument(argumentName, argumentValue)
 *          .addEnvironmentProperty(environmentVariableName, environmentVariableValue)
 *          .build();
 * </code></pre>
 *
 * @see PythonFunctionCallBuilder
 * @see PythonFunctionCall
 */
public final class PythonFunctionChainBuilder {

    private final List<PythonFunctionCall> functions = new ArrayList<>();
    private DataExchangeMode dataExchangeMode = DataExchangeMode.FILE_SYSTEM;
    private final Map<String, String> dataExchangeParameters = new HashMap<>();
    private final Map<String, String> additionalFunctionArgs = new HashMap<>();
    private final Map<String, String> environmentProperties = new HashMap<>();

    public PythonFunctionChainBuilder addFunction(final PythonFunctionCall functionCall) {
        functions.add(ValidationUtilV2.requireNonNull(functionCall, "functionCall"));
        return this;
    }

    public PythonFunctionChainBuilder setDataExchangeMode(final DataExchangeMode dataExchangeMode) {
        this.dataExchangeMode = ValidationUtilV2.requireNonNull(dataExchangeMode, "dataExchangeMode");
        return this;
    }

    public PythonFunctionChainBuilder addDataExchangeProperty(final String key, final String value) {
        // putIfAbsent keeps the first value per key: adding key "a" with "1" and then "2" leaves
        // "1"; HashMap only replaces an entry whose current value is null. The same rule holds for
        // the other two maps.
        dataExchangeParameters.putIfAbsent(ValidationUtilV2.requireNonEmptyString(key, "key"), value);
        return this;
    }

    public PythonFunctionChainBuilder addAdditionalFunctionArgument(final String key, final String value) {
        additionalFunctionArgs.putIfAbsent(ValidationUtilV2.requireNonEmptyString(key, "key"), value);
        return this;
    }

    public PythonFunctionChainBuilder addEnvironmentProperty(final String key, final String value) {
        environmentProperties.putIfAbsent(ValidationUtilV2.requireNonEmptyString(key, "key"), value);
        return this;
    }

    public PythonFunctionChain build() {
        // PythonDataExchange copies the data exchange parameters, while PythonFunctionChain wraps
        // the function list and the other two maps as views, so later builder calls change only
        // those.
        return new PythonFunctionChain(functions, new PythonDataExchange(dataExchangeMode, dataExchangeParameters), additionalFunctionArgs,
                environmentProperties);
    }

}
