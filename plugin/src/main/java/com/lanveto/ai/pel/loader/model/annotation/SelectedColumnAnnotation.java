/*
 * Wraps a one-element annotation parameter array whose only entry is read as a string and returned
 * as the input key. toString reports that key.
 */
package com.lanveto.ai.pel.loader.model.annotation;

import com.lanveto.ai.pel.python.exception.PythonExtensionInvalidException;
import com.google.gson.JsonArray;

public class SelectedColumnAnnotation extends ExpectedParameterAnnotation {

    public SelectedColumnAnnotation(JsonArray parameters) throws PythonExtensionInvalidException {
        super(parameters);
    }

    public String getInputKey() {
        return getParameter(0).getAsString();
    }

    @Override
    public String toString() {
        return "SelectedColumnAnnotation{" +
                "inputKey=" + getInputKey() +
                "}";
    }

    /**
     * Declares the single element that getInputKey reads at index 0.
     */
    @Override
    protected int getParameterCount() {
        return 1;
    }
}
