/*
 * Describes one argument handed to a Python function: its name, source, data type, value and
 * whether it is a collection. The constructor is package-private, so instances are built within
 * this package, such as by PythonFunctionCallBuilder.addInput, and all fields are final.
 */
package com.lanveto.ai.pel.operator.wrapper;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Wrapper for a single input data provided to a Python function. Instances of this class are
 * automatically created by the {@link PythonFunctionCallBuilder}.
 *
 * @see PythonFunctionCallBuilder
 */
public class PythonFunctionInput {

    private final String name;
    private final PythonFunctionSourceType source;
    private final PythonFunctionDataType dataType;
    /**
     * Held as a plain Object, so any value type is accepted, and Jackson chooses how to write it
     * from its runtime class.
     */
    private final Object value;
    private final boolean collection;

    PythonFunctionInput(final String name, final PythonFunctionSourceType source, final PythonFunctionDataType dataType, final Object value, final boolean collection) {
        super();
        this.name = name;
        this.source = source;
        this.dataType = dataType;
        this.value = value;
        this.collection = collection;
    }

    @JsonProperty
    public String getName() {
        return name;
    }

    @JsonProperty
    public PythonFunctionSourceType getSource() {
        return source;
    }

    /**
     * Written as data_type using the enum's JSON key, so STR appears as "str".
     */
    @JsonProperty("data_type")
    public PythonFunctionDataType getDataType() {
        return dataType;
    }

    @JsonProperty
    public Object getValue() {
        return value;
    }

    @JsonProperty("collection")
    public boolean isCollection() {
        return collection;
    }

    @Override
    public String toString() {
        return "PythonFunctionInput{" +
                "name='" + name + '\'' +
                ", source=" + source +
                ", dataType=" + dataType +
                ", value=" + value +
                ", collection=" + collection +
                '}';
    }

}
