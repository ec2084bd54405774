/*
 * Server exception for a failure while starting the server.
 */
package com.lanveto.ai.pel.python.exception;

public class ServerStartupException extends ServerException {
    public ServerStartupException(String message) {
        super(message);
    }
}
