package com.lanveto.ai.pel.python.exception;

/**
 * The base class for all Python SDK related exceptions.
 *
 */
public class PythonSDKException extends Exception {

    /**
     * Creates a new {@link PythonSDKException} with a descriptive message.
     *
     * @param message
     *      the message
     */
    public PythonSDKException(String message) {
        super(message);
    }

    /**
     * Creates a new {@link PythonSDKException} with the given cause and default message.
     *
     * @param cause
     *      the cause
     */
    public PythonSDKException(Throwable cause) {
        // Exception(Throwable) sets the message to cause.toString(), or null for a null cause, so
        // getMessage() can return null here.
        super(cause);
    }

    /**
     * Creates a new {@link PythonSDKException} with a descriptive message and the given cause.
     *
     * @param message
     *      the message
     * @param cause
     *      the cause
     */
    public PythonSDKException(String message, Throwable cause) {
        super(message, cause);
    }
}
