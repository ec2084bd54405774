/*
 * Describes one value a Python function returns: its name, target, data type, data class and
 * whether it is a collection. The constructor is package-private, so instances are made within
 * this package, such as by PythonFunctionCallBuilder.addOutput, and all fields are final.
 */
package com.lanveto.ai.pel.operator.wrapper;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Wrapper for a single output data provided by a Python function. Instances of this class are
 * automatically created by the {@link PythonFunctionCallBuilder}.
 *
 * @see PythonFunctionCallBuilder
 */
public class PythonFunctionOutput {

    private final String name;
    private final PythonFunctionTargetType target;
    private final PythonFunctionDataType dataType;
    private final String dataClass;
    private final boolean collection;

    PythonFunctionOutput(final String name, final PythonFunctionTargetType target, final PythonFunctionDataType dataType, final String dataClass, final boolean collection) {
        super();
        this.name = name;
        this.target = target;
        this.dataType = dataType;
        this.dataClass = dataClass;
        this.collection = collection;
    }

    @JsonProperty
    public String getName() {
        return name;
    }

    @JsonProperty
    public PythonFunctionTargetType getTarget() {
        return target;
    }

    /**
     * The type is written under data_type using the enum's JSON key, so DATAFRAME appears as
     * "dataframe".
     */
    @JsonProperty("data_type")
    public PythonFunctionDataType getDataType() {
        return dataType;
    }

    @JsonProperty("collection")
    public boolean isCollection() {
        return collection;
    }

    @Override
    public String toString() {
        return "PythonFunctionOutput{" +
                "name='" + name + '\'' +
                ", target=" + target +
                ", dataType=" + dataType +
                ", collection=" + collection +
                '}';
    }

    public String getDataClass() {
        return dataClass;
    }
}
