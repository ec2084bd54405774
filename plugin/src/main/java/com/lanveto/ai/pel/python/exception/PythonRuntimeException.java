package com.lanveto.ai.pel.python.exception;

/**
 * The base class for unchecked Python SDK related exceptions.
 */
public class PythonRuntimeException extends RuntimeException {

	/**
	 * @param message the message
	 */
	public PythonRuntimeException(String message) {
		super(message);
	}
}
