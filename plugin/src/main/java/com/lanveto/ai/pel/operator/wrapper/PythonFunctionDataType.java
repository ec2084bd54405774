package com.lanveto.ai.pel.operator.wrapper;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The type of the input and output data.
 *
 * @see PythonFunctionInput
 * @see PythonFunctionOutput
 */
public enum PythonFunctionDataType {
    /**
     * {@link String} data type.
     */
    STR("str"),
    /**
     * {@link Integer} data type.
     */
    INT("int"),
    /**
     * Floating point data type.
     */
    FLOAT("float"),
    /**
     * {@link Boolean} data type.
     */
    BOOL("bool"),
    /**
     * An {@link java.lang.Enum} type.
     */
    ENUM("enum"),
    /**
     * Data frame data type.
     */
    DATAFRAME("dataframe"),
    /**
     * A {@link java.io.File} data type.
     */
    FILE("file"),
    /**
     * Internal Python object.
     */
    INTERNAL_OBJECT("object"),
    /**
     * Serializable Python object.
     */
    SERIALIZABLE_OBJECT("data_object"),
    /**
     * Connection data type, a list of connection parameters.
     */
    CONNECTION("connection"),
    /**
     * {@link java.util.List} data type.
     */
    LIST("list"),
    /**
     * Tuple data type.
     */
    TUPLE("tuple"),
    /**
     * {@link java.util.Map} data type.
     */
    DICT("dict");

    private final String key;

    PythonFunctionDataType(String key) {
        this.key = key;
    }

    /**
     * @return the key used in JSON serialized data.
     */
    @JsonValue
    public String getKey() {
        return key;
    }

    /**
     * Gives the same key as the JSON form, not the constant name.
     */
    @Override
    public String toString() {
        return key;
    }
}
