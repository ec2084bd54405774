package com.solrevex.telemetry.commons.exception;

/**
 * Exception thrown when an invalid span is detected during tracing operations.
 */
public class SpanNotValidException extends Exception {

	/**
	 * Creates a new {@link SpanNotValidException} with the specified message.
	 *
	 * @param message
	 *            the detail message
	 */
	public SpanNotValidException(String message) {
		// As a checked exception, this must be handled by callers of getTraceParentHeaderValue;
		// the safe variants route it to a handler instead.
		super(message);
	}

	/**
	 * Creates a new {@link SpanNotValidException} with the specified message and cause.
	 *
	 * @param message
	 *            the detail message
	 * @param cause
	 *            the cause
	 */
	public SpanNotValidException(String message, Throwable cause) {
		super(message, cause);
	}

}
