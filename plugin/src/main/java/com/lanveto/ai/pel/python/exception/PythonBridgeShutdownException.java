/*
 * Python SDK exception for bridge shutdown, carrying only a message.
 */
package com.lanveto.ai.pel.python.exception;

public class PythonBridgeShutdownException extends PythonSDKException {

    public PythonBridgeShutdownException(String message) {
        super(message);
    }
}
