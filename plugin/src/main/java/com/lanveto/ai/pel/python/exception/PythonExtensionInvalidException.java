package com.lanveto.ai.pel.python.exception;

/**
 * {@link PythonExtensionException} for invalid Python extensions.
 *
 */
public class PythonExtensionInvalidException extends PythonExtensionException {

    /**
     * Creates a new {@link PythonExtensionInvalidException} with a descriptive message.
     *
     * @param message
     *      the message
     */
    public PythonExtensionInvalidException(String message) {
        // The message-only variant has no cause, so getCause() returns null.
        super(message);
    }

    /**
     * Creates a new {@link PythonExtensionInvalidException} with the given cause and default message.
     *
     * @param cause
     *      the cause
     */
    public PythonExtensionInvalidException(Throwable cause) {
        // The message comes from the cause's toString(). A null cause gives a null message and a
        // null getCause().
        super(cause);
    }

    /**
     * Creates a new {@link PythonExtensionInvalidException} with a descriptive message and the given cause.
     *
     * @param message
     *      the message
     * @param cause
     *      the cause
     */
    public PythonExtensionInvalidException(String message, Throwable cause) {
        super(message, cause);
    }
}
