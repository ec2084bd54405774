package com.lanveto.ai.pel.operator.wrapper;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collections;
import java.util.List;

/**
 * Wrapper for physical invocation of a single Python function call. Objects of this class can be
 * combined with others into a {@link PythonFunctionChain}. Only use
 * {@link PythonFunctionCallBuilder} to instantiate this class.
 *
 * @see PythonFunctionCallBuilder
 * @see PythonFunctionChainBuilder
 */
public class PythonFunctionCall {

    private final String function;
    private final String module;
    private final List<PythonFunctionInput> inputs;
    private final List<PythonFunctionOutput> outputs;
    private final List<String> libZips;

    /**
     * Only PythonFunctionCallBuilder creates this, and it passes its own lists.
     */
    PythonFunctionCall(final String function, final String module, final List<PythonFunctionInput> inputs, final List<PythonFunctionOutput> outputs,
                       final List<String> libZips) {
        super();
        this.function = function;
        this.module = module;
        // Read-only views over the builder's lists, not copies, so entries the same builder adds
        // after build() also show up here.
        this.inputs = Collections.unmodifiableList(inputs);
        this.outputs = Collections.unmodifiableList(outputs);
        this.libZips = libZips;
    }

    public String getFunction() {
        return function;
    }

    public String getModule() {
        return module;
    }

    @JsonIgnore
    public List<String> getLibZips() {
        return libZips;
    }

    public List<PythonFunctionInput> getInputs() {
        return inputs;
    }

    public List<PythonFunctionOutput> getOutputs() {
        return outputs;
    }

    @Override
    public String toString() {
        return "PythonFunctionCall{" +
                "function='" + function + '\'' +
                ", module='" + module + '\'' +
				", libZips='" + libZips + '\'' +
                ", inputs=" + inputs +
                ", outputs=" + outputs +
                '}';
    }

}
