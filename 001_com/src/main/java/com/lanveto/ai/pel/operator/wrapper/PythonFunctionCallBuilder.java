/*
 * Collects the parts of one Python function call and turns them into a PythonFunctionCall. The
 * constructor fixes function, module and library archive list after ValidationUtilV2 checks,
 * addInput and addOutput append entries in call order, and build hands everything over. Each add
 * method returns the builder so calls can be chained.
 */
package com.lanveto.ai.pel.operator.wrapper;

import com.solrevex.tools.ValidationUtilV2;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@code PythonFunctionCallBuilder} is a helper class to create objects representing
 * function calls. The signature looks as follows: <pre><code>
 * PythonFunctionCall signature = new PythonFunctionCallBuilder(functionName, moduleName, zipLibs)
 *          .addInput(parameterName, sourceType, dataType, dataValue, isCollection)
 *          .addInput(...)
 *          .addInput(...)
 *          .build();
 * </code></pre>
 *
 * @see PythonFunctionCall
 */
public final class PythonFunctionCallBuilder {

    private final String function;
    private final String module;
    private final List<PythonFunctionInput> inputs = new ArrayList<>();
    private final List<PythonFunctionOutput> outputs = new ArrayList<>();
    private final List<String> libZips;

    public PythonFunctionCallBuilder(final String function, final String module, List<String> libZips) {
        super();
        this.function = ValidationUtilV2.requireNonEmptyString(function, "function");
        this.module = ValidationUtilV2.requireNonEmptyString(module, "module");
        this.libZips = ValidationUtilV2.requireNonEmptyList(libZips, "libZips");
    }

    public PythonFunctionCallBuilder addInput(final String name, final PythonFunctionSourceType source, final PythonFunctionDataType dataType, final Object value, final boolean collection) {
        // Nothing is checked here; name, source, type and value are kept as given.
        inputs.add(new PythonFunctionInput(name, source, dataType, value, collection));
        return this;
    }

    public PythonFunctionCallBuilder addOutput(final String name, final PythonFunctionTargetType target, final PythonFunctionDataType dataType, final String dataClass, final boolean collection) {
        outputs.add(new PythonFunctionOutput(name, target, dataType, dataClass, collection));
        return this;
    }

    public PythonFunctionCall build() {
        // The builder's own input and output lists are passed, not copied; PythonFunctionCall
        // wraps them in read-only views, so entries added after build also appear in calls built
        // earlier.
        return new PythonFunctionCall(function, module, inputs, outputs, libZips);
    }
}
