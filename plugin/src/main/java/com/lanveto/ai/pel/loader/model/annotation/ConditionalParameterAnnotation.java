/*
 * Reads a three-element annotation parameter array as a condition. Element 0 is the comparator
 * type, element 1 a parameter key and element 2 the value to compare against. Each getter reads
 * the array again on every call.
 */
package com.lanveto.ai.pel.loader.model.annotation;

import com.lanveto.ai.pel.python.exception.PythonExtensionInvalidException;
import com.google.gson.JsonArray;

public class ConditionalParameterAnnotation extends ExpectedParameterAnnotation {

    public ConditionalParameterAnnotation(JsonArray parameters) throws PythonExtensionInvalidException {
        super(parameters);
    }

    public String getComparatorType() {
        return getParameter(0).getAsString();
    }

    public String getParameterKey() {
        return getParameter(1).getAsString();
    }

    public String getParameterValue() {
        // A JSON null in the third position becomes a Java null, because Gson's JsonNull throws on
        // getAsString.
        return getParameter(2).isJsonNull() ? null : getParameter(2).getAsString();
    }

    @Override
    public String toString() {
        return "ConditionalParameterAnnotation{" +
                "comparatorType=" + getComparatorType() +
                ", parameterKey=" + getParameterKey() +
                ", parameterValue=" + getParameterValue() +
                "}";
    }

    /**
     * Declares the three elements that the getters read at indexes 0 to 2.
     */
    @Override
    protected int getParameterCount() {
        return 3;
    }
}
