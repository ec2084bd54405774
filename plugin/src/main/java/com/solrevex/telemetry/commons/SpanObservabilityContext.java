/*
 * Captures the OpenTelemetry context current at construction and replays it later:
 * startObservation makes it current until the returned closeable is closed, and each getter
 * briefly enters it to read and check the current span. A null handler defaults to building
 * IllegalArgumentException; if the handler returns null instead, the getters return null.
 */
package com.solrevex.telemetry.commons;

import com.solrevex.telemetry.commons.exception.SpanNotValidException;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Default {@link ObservabilityContext} implementation for Otel spans. Restores the context that was current at creation
 * during the lifetime of the closable.
 */
class SpanObservabilityContext implements ObservabilityContext {

	/**
	 * Initialised during construction, so this is the context of the constructing thread at that
	 * moment.
	 */
	private final Context context = Context.current();
	private final ObservabilityUtil.ExceptionHandler<?> exceptionHandler;

	SpanObservabilityContext(ObservabilityUtil.ExceptionHandler<?> exceptionHandler) {
		this.exceptionHandler = exceptionHandler == null ? IllegalArgumentException::new : exceptionHandler;
	}


	@Override
	public NonthrowingAutoCloseable startObservation(AtomicReference<Throwable> throwable) {

		Scope scope = context.makeCurrent();
		return () -> {

			try {
				scope.close();
			} catch (Throwable t) {
				Throwable mainError;
				// A failure while closing is attached only when the caller passed a reference that
				// already holds an error; otherwise it is discarded.
				if (throwable != null && (mainError = throwable.get()) != null) {
					mainError.addSuppressed(t);
				}
			}

		};

	}

	@Override
	public String getTraceId() {
		Span currentSpan = getCurrentSpan();
		return currentSpan != null ? currentSpan.getSpanContext().getTraceId() : null;
	}

	@Override
	public String getSpanId() {
		Span currentSpan = getCurrentSpan();
		return currentSpan != null ? currentSpan.getSpanContext().getSpanId() : null;
	}

	@Override
	public String getTraceParentHeader() {
		// An invalid span already reaches the handler inside getCurrentSpan, before the header is
		// built.
		return ObservabilityUtil.getSafeTraceParentHeaderValue(getCurrentSpan(), exceptionHandler);
	}


	// fetches the current span and verifies that it is okay
	private Span getCurrentSpan() {
		try {
			// The scope is closed before the catch block runs, so the handler runs outside the
			// captured context.
			try (NonthrowingAutoCloseable ignored = startObservation()) {
				return ObservabilityUtil.checkSpan(Span.current());
			}
		} catch (SpanNotValidException e) {
			RuntimeException rte = exceptionHandler.handleException(e.getMessage(), e);
			if (rte != null) {
				throw rte;
			}
		}
		return null;
	}
}
