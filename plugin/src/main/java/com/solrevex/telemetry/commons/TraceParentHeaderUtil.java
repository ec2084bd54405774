package com.solrevex.telemetry.commons;

import com.solrevex.telemetry.commons.constant.TraceParentConstants;
import com.solrevex.telemetry.commons.exception.SpanNotValidException;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.api.trace.SpanContext;

/**
 * Builds W3C {@code traceparent} header values ({@code version-traceid-spanid-flags}) from OTEL spans.
 */
enum TraceParentHeaderUtil {
	;

	/**
	 * @param span the span
	 * @return the header value, e.g. {@code 00-4bf92f3577b34da6a3ce929d0e0e4736-00f067aa0ba902b7-01}
	 * @throws SpanNotValidException if the span is missing or invalid
	 */
	static String getHeaderValue(Span span) throws SpanNotValidException {
		SpanContext context = ObservabilityUtil.checkSpan(span).getSpanContext();
		return String.join("-", TraceParentConstants.TRACE_PARENT_VERSION_DEFAULT, context.getTraceId(),
				context.getSpanId(), context.getTraceFlags().asHex());
	}
}
