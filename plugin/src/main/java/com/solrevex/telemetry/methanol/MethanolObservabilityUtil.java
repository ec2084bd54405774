package com.solrevex.telemetry.methanol;

import com.github.mizosoft.methanol.Methanol;
import com.solrevex.telemetry.commons.ObservabilityUtil;

import java.net.http.HttpRequest;

/**
 * Utility for Methanol interception.
 */
public enum MethanolObservabilityUtil {
	;

	/**
	 * Creates a {@link Methanol.Interceptor} interceptor that embeds {@link ObservabilityUtil#transformHttpRequest(HttpRequest)}.
	 *
	 * @return an appropriate interceptor
	 */
	public static Methanol.Interceptor asInterceptor() {
		// A null handler makes an invalid current span throw IllegalArgumentException.
		return asInterceptor(null);
	}

	/**
	 * Creates a {@link Methanol.Interceptor} interceptor that embeds
	 * {@link ObservabilityUtil#transformHttpRequest(HttpRequest, ObservabilityUtil.ExceptionHandler)} with the provided
	 * {@code exceptionHandler}.
	 *
	 * @param exceptionHandler a handler for any exceptions that may occur during the interception; may be {@code null}
	 * @return an appropriate interceptor
	 */
	public static Methanol.Interceptor asInterceptor(ObservabilityUtil.ExceptionHandler<?> exceptionHandler) {
		// Span.current() is read for each intercepted request, on the thread running the
		// interceptor, not when this interceptor is created.
		return Methanol.Interceptor.create(req -> ObservabilityUtil.transformHttpRequest(req, exceptionHandler));
	}

}
