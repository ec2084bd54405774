/*
 * Bundles an ordered list of function calls with one data exchange setting, extra function
 * arguments and environment variables, as produced by PythonFunctionChainBuilder.build. The
 * getters carry the JSON names data_exchange, additional_func_args and environment. The library
 * archives of all calls are reported once, at this level, as lib_zips, because each
 * PythonFunctionCall hides its own list from JSON.
 */
package com.lanveto.ai.pel.operator.wrapper;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Wrapper for physical invocation of multiple Python function calls which build on each other.
 * Only use {@link PythonFunctionChainBuilder} to instantiate this class.
 *
 * @see PythonFunctionChainBuilder
 */
public class PythonFunctionChain {

    private final List<PythonFunctionCall> functions;
    private final PythonDataExchange dataExchange;
    private final Map<String, String> additionalFunctionArgs;
    private final Map<String, String> environmentProperties;

    PythonFunctionChain(final List<PythonFunctionCall> functions, final PythonDataExchange dataExchange, final Map<String, String> additionalFunctionArgs, final Map<String, String> environmentProperties) {
        super();
        // These are read-only views over the builder's collections: they block changes through
        // this object but still show later additions made through the builder.
        this.functions = Collections.unmodifiableList(functions);
        this.dataExchange = dataExchange;
        this.additionalFunctionArgs = Collections.unmodifiableMap(additionalFunctionArgs);
        this.environmentProperties = Collections.unmodifiableMap(environmentProperties);
    }

    public List<PythonFunctionCall> getFunctions() {
        return functions;
    }
    
    @JsonProperty(value="lib_zips")
    public Set<String> getLibZips() {
    	// Computed afresh on each call as the union of every call's archives: calls listing
    	// [a.zip, b.zip] and [b.zip] yield {a.zip, b.zip}, with no defined order.
    	return getFunctions()
    		.stream()
    		.flatMap(f -> f.getLibZips().stream())
    		.collect(Collectors.toSet());
    }

    @JsonProperty(value="data_exchange")
    public PythonDataExchange getDataExchange() {
        return dataExchange;
    }

    @JsonProperty(value="additional_func_args")
    public Map<String, String> getAdditionalFunctionArgs() {
        return additionalFunctionArgs;
    }

    @JsonProperty(value="environment")
    public Map<String, String> getEnvironmentProperties() {
        return environmentProperties;
    }

    @Override
    public String toString() {
        return "PythonFunctionChain{" +
                "functions=" + functions +
                ", dataExchange=" + dataExchange +
                ", additionalFunctionArgs=" + additionalFunctionArgs +
                ", environmentProperties=" + environmentProperties +
                '}';
    }

}
