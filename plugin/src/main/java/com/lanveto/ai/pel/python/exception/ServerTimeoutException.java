/*
 * Server timeout with a fixed message; extends Exception, not ServerException, so catching
 * ServerException misses it.
 */
package com.lanveto.ai.pel.python.exception;

public class ServerTimeoutException extends Exception {

    public ServerTimeoutException() {
        super("Server timed out");
    }
}
