package com.lanveto.ai.pel.python.exception;

/**
 * A {@link PythonScriptException} indicates an error executing a Python script or inheriting script functionality.
 *
 */
public abstract class PythonScriptException extends PythonSDKException {

    /**
     * Protected constructors on an abstract class mean only subclasses create instances.
     */
    protected PythonScriptException(String message) {
        super(message);
    }

    protected PythonScriptException(String message, Throwable cause) {
        super(message, cause);
    }
}
