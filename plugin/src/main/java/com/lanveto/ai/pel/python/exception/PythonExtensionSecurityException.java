/*
 * Base for the security-related extension exceptions, which callers can catch together, built from
 * a message, a cause or both.
 */
package com.lanveto.ai.pel.python.exception;

public class PythonExtensionSecurityException extends PythonExtensionException {

	public PythonExtensionSecurityException(final String message) {
		super(message);
	}

	public PythonExtensionSecurityException(final Throwable cause) {
		super(cause);
	}

	public PythonExtensionSecurityException(final String message, final Throwable cause) {
		super(message, cause);
	}

}
