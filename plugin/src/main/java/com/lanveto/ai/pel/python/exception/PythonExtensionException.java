package com.lanveto.ai.pel.python.exception;

/**
 * Base {@link PythonSDKException} for Python extension errors
 *
 */
public abstract class PythonExtensionException extends PythonSDKException {

    /**
     * Creates a new {@link PythonExtensionException} with a descriptive message.
     *
     * @param message
     *      the message
     */
    public PythonExtensionException(String message) {
        super(message);
    }

    /**
     * Creates a new {@link PythonExtensionException} with the given cause and default message.
     *
     * @param cause
     *      the cause
     */
    public PythonExtensionException(Throwable cause) {
        // Exception(Throwable) sets the message to cause.toString(), or null when the cause is
        // null, so this message mirrors the cause.
        super(cause);
    }

    /**
     * Creates a new {@link PythonExtensionException} with a descriptive message and the given cause.
     *
     * @param message
     *      the message
     * @param cause
     *      the cause
     */
    public PythonExtensionException(String message, Throwable cause) {
        super(message, cause);
    }

}
