package com.solrevex.telemetry.commons;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Holder for observability information: A context that may restore associated tracing information, if any, and a trace
 * parent header value from {@link #getTraceParentHeader()}, if needed by other services.
 */
@FunctionalInterface
public interface ObservabilityContext {

	/**
	 * Like {@link #startObservation(AtomicReference)}, with {@code throwable} being {@code null}.
	 */
	default NonthrowingAutoCloseable startObservation() {
		// With null, cleanup failures cannot be attached as suppressed throwables to any caller
		// error.
		return startObservation(null);
	}

	/**
	 * Starts an observation, i.e. restores the observation context for this scope during the returned
	 * {@link NonthrowingAutoCloseable#close() closable's lifetime}.
	 * <p>
	 * All {@code close()} calls must be performed on the same thread that invoked the method, lest this instance is not
	 * able to properly cleanup thread-bound state.
	 *
	 * @param throwable
	 * 		if not {@code null}, any throwables during cleanup will be added as {@link Throwable#addSuppressed(Throwable)
	 * 		suppressed throwables} to the throwable
	 */
	NonthrowingAutoCloseable startObservation(AtomicReference<Throwable> throwable);

	/**
	 * Gets the trace ID if possible, i.e. if the observation context is backed by some kind of trace. If not, this
	 * should return {@code null}.
	 * <p>
	 * This does not imply validity of the trace ID.
	 * <p>
	 * There is no guarantee that this is the same result as solely {@link #startObservation(AtomicReference) starting}
	 * the context and querying the current traceId at that point.
	 *
	 * @return the trace ID or {@code null}
	 */
	default String getTraceId() {
		// These null defaults let a lambda that implements only startObservation, such as NOOP,
		// act as a context without trace or span IDs.
		return null;
	}

	/**
	 * Gets the span ID if possible. If not, this should return {@code null}.
	 * <p>
	 * This does not imply validity of the span ID.
	 * <p>
	 * There is no guarantee that this is the same result as solely {@link #startObservation(AtomicReference) starting}
	 * the context and querying the current spanId at that point.
	 *
	 * @return the span ID or {@code null}
	 */
	default String getSpanId() {
		return null;
	}

	/**
	 * Gets the value for the traceparent HTTP header appropriate for the described trace/context, if any. If none, or if
	 * the trace should probably not be continued (e.g. it cannot be represented by a traceparent header), this should
	 * return {@code null}.
	 * <p>
	 * At best, returning {@code null} means that the subsequent service attached to the header will start a new trace.
	 * At worst, returning {@code null} may mean that the overall trace is not correctly attached.
	 * <p>
	 * There is no guarantee that this is the same result as solely {@link #startObservation(AtomicReference) starting}
	 * the context and querying the current traceparent header value at that point.
	 *
	 * @return a valid traceparent value or {@code null}
	 */
	default String getTraceParentHeader() {
		return null;
	}


	/**
	 * A non-operating context that does not restore any observation context.
	 */
	ObservabilityContext NOOP = t -> () -> {};

}
