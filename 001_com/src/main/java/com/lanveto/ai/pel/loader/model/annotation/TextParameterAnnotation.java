/*
 * Maps a one-element JSON array of annotation parameters to a text type, reading the first element
 * as a string and matching it against a fixed set of upper-case names. Any name it does not
 * recognise falls back to plain text.
 */
package com.lanveto.ai.pel.loader.model.annotation;

import com.lanveto.ai.pel.python.exception.PythonExtensionInvalidException;
import com.google.gson.JsonArray;
import com.solrevex.parameter.TextType;

public class TextParameterAnnotation extends ExpectedParameterAnnotation {

    public TextParameterAnnotation(JsonArray parameters) throws PythonExtensionInvalidException {
        super(parameters);
    }

    public TextType getTextType() {
        // Matching is exact and case-sensitive, so "json" or "Xml" reaches the default branch and
        // yields PLAIN.
        switch (getParameter(0).getAsString()) {
            case "JSON":
                return TextType.JSON;
            case "XML":
                return TextType.XML;
            case "HTML":
                return TextType.HTML;
            case "SQL":
                return TextType.SQL;
            case "PYTHON":
                return TextType.PYTHON;
            case "PLAIN":
            default:
                return TextType.PLAIN;
        }
    }

    @Override
    public String toString() {
        return "TextParameterAnnotation{" +
                "textType=" + getTextType() +
                "}";
    }

    /**
     * Declares the one element that getTextType reads at index 0.
     */
    @Override
    protected int getParameterCount() {
        return 1;
    }
}
