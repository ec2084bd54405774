/*
 * Base checked exception for server failures, carrying only a message.
 */
package com.lanveto.ai.pel.python.exception;

public class ServerException extends Exception {
    public ServerException(String message) {
        super(message);
    }
}
