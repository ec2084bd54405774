package com.solrevex.telemetry.commons;

import com.solrevex.telemetry.commons.constant.TraceParentConstants;

import java.net.http.HttpRequest;

/**
 * Copies {@link HttpRequest HttpRequests} into new builders.
 */
enum HTTPRequestBuilderUtil {
	;

	/**
	 * @param request the request to copy
	 * @return a builder with everything of the request except a {@code traceparent} header, which the caller sets anew
	 */
	static HttpRequest.Builder newBuilder(HttpRequest request) {
		return HttpRequest.newBuilder(request, (name, value) -> !TraceParentConstants.TRACE_PARENT.equalsIgnoreCase(name));
	}
}
