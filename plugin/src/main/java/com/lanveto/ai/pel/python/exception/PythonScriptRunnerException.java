/*
 * Script exception for runner failures, with a message and optional cause.
 */
package com.lanveto.ai.pel.python.exception;

public class PythonScriptRunnerException extends PythonScriptException {

    public PythonScriptRunnerException(String message) {
        super(message);
    }

    public PythonScriptRunnerException(String message, Throwable cause) {
        super(message, cause);
    }
}
