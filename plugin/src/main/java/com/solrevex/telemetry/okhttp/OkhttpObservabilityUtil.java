package com.solrevex.telemetry.okhttp;

import com.solrevex.telemetry.commons.ObservabilityUtil;
import com.solrevex.telemetry.commons.constant.TraceParentConstants;

import io.opentelemetry.api.trace.Span;

import okhttp3.Interceptor;
import okhttp3.Request;

/**
 * Utility for OkHttp interception.
 */
public enum OkhttpObservabilityUtil {
	;

	/**
	 * Creates an OkHttp {@link Interceptor} that adds a {@code traceparent} header with the current span context.
	 *
	 * @return an appropriate interceptor
	 * @see #transformRequest(Request)
	 */
	public static Interceptor asInterceptor() {
		// A null handler makes an invalid current span throw IllegalArgumentException from the
		// interceptor.
		return asInterceptor(null);
	}

	/**
	 * Creates an OkHttp {@link Interceptor} that adds a {@code traceparent} header with the current span context and a
	 * custom exception handler.
	 *
	 * @param exceptionHandler custom handler for any exceptions that may occur during the interception; may be {@code null}
	 * @return an appropriate interceptor
	 * @see #transformRequest(Request, ObservabilityUtil.ExceptionHandler)
	 */
	public static Interceptor asInterceptor(ObservabilityUtil.ExceptionHandler<?> exceptionHandler) {
		// The header is computed when OkHttp runs the chain, from Span.current() on that thread,
		// not when the interceptor is created.
		return chain -> chain.proceed(transformRequest(chain.request(), exceptionHandler));
	}

	/**
	 * Copies the passed OkHttp {@code Request request}, adds the {@code traceparent} header from the current trace, and
	 * returns the new request.
	 * <p>
	 * This acts as if {@link ObservabilityUtil#getSafeTraceParentHeaderValue(Object, ObservabilityUtil.ExceptionHandler)}
	 * is called with a {@code null} exception handler. This means that if the {@code traceparent} header cannot be added
	 * because of an invalid context, an {@link IllegalArgumentException} will be thrown.
	 * <p>
	 * If the traceparent header was added, the request is not further changed or verified.
	 *
	 * @param request
	 * 		the request to add the {@code traceparent} header to, or if not available, return the request
	 * @return a sanitized request with, if available, a correct {@code traceparent} HTTP header appropriate for
	 * the current HTTP call, or the {@code request} if no sanitization is possible
	 * @throws IllegalArgumentException
	 * 		if a trace is available, but not appropriate for a {@code traceparent} HTTP header
	 * @see #transformRequest(Request, ObservabilityUtil.ExceptionHandler)
	 */
	public static Request transformRequest(Request request) {
		return transformRequest(request, null);
	}

	/**
	 * Copies the passed {@code Request request}, adds the {@code traceparent} header from the current trace, and
	 * returns the new request.
	 *
	 * @param request
	 * 		the request to add the {@code traceparent} header to, or if not available, return the request
	 * @param exceptionHandler
	 * 		a handler for any exceptions that may occur; may be {@code null}
	 * @return a sanitized request with, if available, a correct {@code traceparent} HTTP header appropriate for
	 * the current HTTP call, or the {@code request} if no sanitization is possible
	 */
	public static Request transformRequest(Request request, ObservabilityUtil.ExceptionHandler<?> exceptionHandler) {
		// Span is referenced directly, so this class requires the OTEL API on the classpath.
		// getSafeTraceParentHeaderValue still returns null when observability is unavailable.
		String headerValue = ObservabilityUtil.getSafeTraceParentHeaderValue(Span.current(), exceptionHandler);
		if (headerValue == null) {
			// With no header value, the original request object is passed on as is.
			return request;
		}
		// OkHttp Requests are immutable, so a new one is built. header() on the builder replaces
		// any existing traceparent instead of adding a second one.
		return request.newBuilder().header(TraceParentConstants.TRACE_PARENT, headerValue).build();

	}

}
