package com.lanveto.ai.pel.python.script;

import com.solrevex.tools.ValidationUtilV2;

import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * {@link PythonStreamProvider} for general inputs.
 */
public final class PythonInputProvider implements PythonStreamProvider {

    private final String inputName;
    private final Callable<InputStream> inputSupplier;

    /**
     * Creates a new {@link PythonInputProvider} with a given name and a callback providing the InputStream to write.
     *
     * @param inputName
     *      the name of the input
     * @param inputSupplier
     *      the callback providing the input's InputStream
     */
    public PythonInputProvider(String inputName, Callable<InputStream> inputSupplier) {
        // The name must be non-empty and the supplier non-null; both fail at construction.
        this.inputName = ValidationUtilV2.requireNonEmptyString(inputName, "inputName");
        this.inputSupplier = ValidationUtilV2.requireNonNull(inputSupplier, "inputSupplier");
    }

    @Override
    public String getContentName() {
        return inputName;
    }

    @Override
    public Callable<InputStream> getContentSupplier() {
        // The same callable is returned on every call; whether it yields a fresh stream each time
        // depends on the callable.
        return inputSupplier;
    }

    @Override
    public String toString() {
        return "PythonInputProvider{" +
                "inputName='" + inputName + '\'' +
                '}';
    }
}
