/*
 * Security exception subtype built from a message only, so callers can catch it apart from its
 * siblings.
 */
package com.lanveto.ai.pel.python.exception;

public class PythonExtensionNotSignedException extends PythonExtensionSecurityException {

	public PythonExtensionNotSignedException(final String message) {
		super(message);
	}

}
