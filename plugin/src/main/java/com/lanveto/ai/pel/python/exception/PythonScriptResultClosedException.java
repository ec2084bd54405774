/*
 * Signals access to a closed script result, with the fixed message "Result closed".
 */
package com.lanveto.ai.pel.python.exception;

public class PythonScriptResultClosedException extends PythonRuntimeException {

    public PythonScriptResultClosedException() {
        super("Result closed");
    }
}
