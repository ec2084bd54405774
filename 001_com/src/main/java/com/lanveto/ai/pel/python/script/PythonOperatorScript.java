/*
 * Script for a named chain of Python operators that passes all providers and outputs to the base
 * class and adds an optional progress callback.
 */
package com.lanveto.ai.pel.python.script;

import com.lanveto.ai.pel.python.exception.PythonSDKException;
import com.lanveto.ai.pel.python.script.result.ScriptOutput;
import com.solrevex.tools.FunctionWithThrowable;
import com.solrevex.tools.ValidationUtilV2;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

/**
 * A {@link PythonOperatorScript} is a script representing a chain of Python operators.
 */
public class PythonOperatorScript extends PythonBaseScript {

    /**
     * May be null; progressCallback() then does nothing.
     */
    private final Runnable progressCallback;

    public PythonOperatorScript(String pyOpChainName,
                                FunctionWithThrowable<Path, List<String>, PythonSDKException> argProvider,
                                FunctionWithThrowable<Path, List<PythonStreamProvider>, Exception> sourceProviders,
                                FunctionWithThrowable<Path, List<PythonStreamProvider>, Exception> inputProviders,
                                List<ScriptOutput> expectedOutputs, Consumer<String> outConsumer,
                                Consumer<String> errConsumer, Runnable progressCallback) {
        // The chain name becomes the ID prefix and is checked for emptiness here before the base
        // class appends the UUID.
        super(ValidationUtilV2.requireNonEmptyString(pyOpChainName, "pyOpChainName"), argProvider, sourceProviders, inputProviders,
                expectedOutputs, outConsumer, errConsumer);
        this.progressCallback = progressCallback;
    }

    /**
     * Package-private, so only code in this package can report progress.
     */
    void progressCallback() {
        if (progressCallback != null) {
            progressCallback.run();
        }
    }
}
