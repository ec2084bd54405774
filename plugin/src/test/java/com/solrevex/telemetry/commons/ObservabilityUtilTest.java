/*
 * Checks two trace-context helpers against a hand-made span with fixed trace and span IDs, made
 * current through a Scope. transformHttpRequest must put the current span into a single
 * traceparent header and keep the other headers, the URI and the method. wrapCallable must run a
 * callable in the context that was current when it was wrapped, whatever thread calls it later.
 */
package com.solrevex.telemetry.commons;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;
import io.opentelemetry.api.trace.TraceFlags;
import io.opentelemetry.api.trace.TraceState;
import io.opentelemetry.context.Scope;
import org.junit.jupiter.api.Test;

import java.net.URI;
import java.net.http.HttpRequest;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * The trace context helpers the delegator ({@code wrapCallable}) and the cloud service ({@code transformHttpRequest}) use.
 */
class ObservabilityUtilTest {

	/**
	 * The 32 and 16 hex digits are the sizes of a W3C trace ID and span ID.
	 */
	static final String TRACE = "0af7651916cd43dd8448eb211c80319c";
	static final String SPAN = "b7ad6b7169203331";

	static HttpRequest request() {
		// Two Authorization values check that repeated headers survive. The stale "TraceParent"
		// differs from "traceparent" only in case, and java.net.http headers are case-insensitive,
		// so the stale value must be replaced.
		return HttpRequest.newBuilder(URI.create("http://localhost:1/create")).header("Authorization", "a")
				.header("Authorization", "b").header("TraceParent", "00-old-old-00").GET().build();
	}

	@Test
	void traceParentHeaderFollowsCurrentSpan() {
		HttpRequest request = request();
		// no active span: the cloud service's handler keeps the request, without a handler it fails
		assertSame(request, ObservabilityUtil.transformHttpRequest(request, (message, cause) -> null));
		assertThrows(IllegalArgumentException.class, () -> ObservabilityUtil.transformHttpRequest(request));

		Span span = Span.wrap(SpanContext.create(TRACE, SPAN, TraceFlags.getSampled(), TraceState.getDefault()));
		try (Scope ignored = span.makeCurrent()) {
			HttpRequest traced = ObservabilityUtil.transformHttpRequest(request, (message, cause) -> null);
			// Version 00, then the trace and span IDs, then flags 01 for sampled. The single value
			// shows that the old header was dropped.
			assertEquals(List.of("00-" + TRACE + "-" + SPAN + "-01"), traced.headers().allValues("traceparent"));
			assertEquals(List.of("a", "b"), traced.headers().allValues("Authorization"));
			assertEquals(request.uri(), traced.uri());
			assertEquals("GET", traced.method());
		}
	}

	@Test
	void wrappedCallableRunsInContextOfItsCreation() throws Exception {
		Callable<String> spanId = () -> Span.current().getSpanContext().getSpanId();
		// Wrapped before any span is current, so it captures the empty context and reports the
		// invalid span ID even when called inside the scope below.
		Callable<String> withoutSpan = ObservabilityUtil.wrapCallable(spanId);
		Callable<String> wrapped;
		Span span = Span.wrap(SpanContext.create(TRACE, SPAN, TraceFlags.getDefault(), TraceState.getDefault()));
		try (Scope ignored = span.makeCurrent()) {
			wrapped = ObservabilityUtil.wrapCallable(spanId);
			assertEquals(SpanContext.getInvalid().getSpanId(), withoutSpan.call());
		}
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			// The executor thread has no current span, yet the wrapped callable reports SPAN; the
			// unwrapped callable on the same thread gets the invalid ID.
			assertEquals(SPAN, executor.submit(wrapped).get(10, TimeUnit.SECONDS));
			assertEquals(SpanContext.getInvalid().getSpanId(), executor.submit(spanId).get(10, TimeUnit.SECONDS));
		} finally {
			executor.shutdownNow();
		}
		// The scope is closed by now, but the wrapped callable still brings its captured span
		// along on this thread.
		assertEquals(SPAN, wrapped.call());
	}
}
