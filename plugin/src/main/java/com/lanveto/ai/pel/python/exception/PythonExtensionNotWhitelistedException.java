/*
 * Security exception subtype built from a message only, which callers can catch on its own or
 * through its parent.
 */
package com.lanveto.ai.pel.python.exception;

public class PythonExtensionNotWhitelistedException extends PythonExtensionSecurityException {

	public PythonExtensionNotWhitelistedException(final String message) {
		super(message);
	}

}
