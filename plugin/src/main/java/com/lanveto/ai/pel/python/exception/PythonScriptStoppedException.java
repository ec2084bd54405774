package com.lanveto.ai.pel.python.exception;

/**
 * Indicates graceful stopping of the process as intended by the user. As such, not really an error.
 *
 */
public class PythonScriptStoppedException extends PythonRuntimeException {

    /**
     * Fixed message; catchers can recognise a user stop by type, not text.
     */
    public PythonScriptStoppedException() {
        super("Process stopped");
    }
}
