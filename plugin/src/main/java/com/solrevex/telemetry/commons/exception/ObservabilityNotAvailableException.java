package com.solrevex.telemetry.commons.exception;

/**
 * Exception thrown when observability is not available in the JVM, i.e. when the
 * {@link com.solrevex.telemetry.commons.ObservabilityUtil#isObservabilityAvailable()} method returns {@code false}.
 */
public class ObservabilityNotAvailableException extends SpanNotValidException {

	/**
	 * Creates a new {@link ObservabilityNotAvailableException} with the specified message.
	 *
	 * @param message
	 *            the detail message
	 */
	public ObservabilityNotAvailableException(String message) {
		// Because this extends SpanNotValidException, a catch for SpanNotValidException also
		// catches it, which is why the safe variant checks availability first.
		super(message);
	}

}
