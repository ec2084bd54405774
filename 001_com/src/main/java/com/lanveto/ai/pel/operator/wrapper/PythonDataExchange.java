/*
 * Keeps a data exchange mode together with its string parameters as a fixed value for a function
 * chain.
 */
package com.lanveto.ai.pel.operator.wrapper;

import com.lanveto.ai.pel.python.bridge.DataExchangeMode;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper for data exchange properties.
 *
 * @see PythonFunctionChainBuilder
 */
public class PythonDataExchange {

    private final DataExchangeMode mode;
    private final Map<String, String> parameters;

    PythonDataExchange(final DataExchangeMode mode, final Map<String, String> properties) {
        super();
        this.mode = mode;
        // Copying keeps later changes to the caller's map, such as the chain builder's, out of
        // this object; a null map throws NullPointerException.
        this.parameters = new HashMap<>(properties);
    }

    public DataExchangeMode getMode() {
        return mode;
    }

    public Map<String, String> getParameters() {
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
