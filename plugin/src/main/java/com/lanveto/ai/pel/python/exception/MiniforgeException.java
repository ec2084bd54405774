/*
 * Python SDK exception for Miniforge failures, with an optional cause.
 */
package com.lanveto.ai.pel.python.exception;

public class MiniforgeException extends PythonSDKException {

    public MiniforgeException(String message) {
        super(message);
    }

    public MiniforgeException(String message, Throwable cause) {
        super(message, cause);
    }
}
