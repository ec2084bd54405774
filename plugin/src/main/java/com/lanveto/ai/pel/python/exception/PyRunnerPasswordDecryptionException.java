/*
 * Unchecked exception that carries a message, a cause or both, so methods can throw it without
 * declaring it.
 */
package com.lanveto.ai.pel.python.exception;

public class PyRunnerPasswordDecryptionException extends RuntimeException {

	public PyRunnerPasswordDecryptionException(final String message) {
		super(message);
	}

	public PyRunnerPasswordDecryptionException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public PyRunnerPasswordDecryptionException(final Throwable cause) {
		super(cause);
	}

}
