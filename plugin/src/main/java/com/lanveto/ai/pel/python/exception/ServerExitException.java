/*
 * Server exception with a fixed message for an unexpected server crash.
 */
package com.lanveto.ai.pel.python.exception;

public class ServerExitException extends ServerException {

    public ServerExitException() {
        super("Server crashed unexpectedly");
    }
}
