package com.lanveto.ai.pel.python.exception;

/**
 * Wraps a throwable that stopped the script execution in some catastrophic way, i.e. an exception in Java.
 * Not indicative of problems with Python itself.
 *
 */
public class PythonScriptProcessingException extends PythonScriptException {

    public PythonScriptProcessingException(Throwable cause) {
        // The message is empty; the cause carries all detail about the failure.
        super("", cause);
    }

}
