package com.lanveto.ai.pel.python.script.result;

import com.lanveto.ai.pel.operator.wrapper.PythonFunctionDataType;
import com.lanveto.ai.pel.operator.wrapper.PythonFunctionTargetType;
import com.solrevex.tools.ValidationUtilV2;

import java.io.InputStream;
import java.util.function.Supplier;

/**
 * A Python script output e.g a dataset / PEL Model.
 *
 */
public class ScriptOutput {

    private final String name;
    private final PythonFunctionTargetType target;
    private final String dataClass;
    private final PythonFunctionDataType dataType;
    private final boolean collection;
    /**
     * Not final: set later through setOutput, and null until then.
     */
    private Supplier<InputStream> outputSupplier;

    /**
     * Instantiates a new script output.
     *
     * @param name the name of the output
     */
    public ScriptOutput(String name, PythonFunctionTargetType target, PythonFunctionDataType dataType, String dataClass, boolean collection) {
        this.name = ValidationUtilV2.requireNonEmptyString(name, "name");
        // not all results have a data class, e.g. script results
        this.dataType = dataType;
        this.target = ValidationUtilV2.requireNonNull(target, "target");
        this.dataClass = dataClass;
        this.collection = collection;
    }

    /**
     * Gets the name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the target
     * @return the target
     */
    public PythonFunctionTargetType getTarget() {
        return target;
    }

    /**
     * Gets the data type
     *
     * @return the data type
     */
    public PythonFunctionDataType getDataType() {
        return dataType;
    }

    /**
     * Checks whether the output is a collection
     * @return {@code true} if the output is a collection, else {@code false}
     */
    public boolean isCollection() {
        return collection;
    }

    /**
     * Gets the output as input stream supplier.
     * @return the output stream supplier
     */
    public Supplier<InputStream> getOutput() {
        return outputSupplier;
    }

    /**
     * Set-once: the first supplier stays, and later calls are silently ignored. A null supplier
     * fails only while none is set.
     */
    public void setOutput(Supplier<InputStream> outputSupplier) {
        if (this.outputSupplier != null) {
            return;
        }
        this.outputSupplier = ValidationUtilV2.requireNonNull(outputSupplier, "outputSupplier");
    }

    @Override
    public String toString() {
        // dataClass and the output supplier are not included.
        return "ScriptOutput{" +
                "name='" + name + '\'' +
                ", target=" + target +
                ", dataType=" + dataType +
                ", collection=" + collection +
                '}';
    }

    /**
     * Gets the SolreVex Studio data class for the output. Can be null e.g script output has no data class attached.
     * @return the data class
     */
    public String getDataClass() {
        return dataClass;
    }
}
