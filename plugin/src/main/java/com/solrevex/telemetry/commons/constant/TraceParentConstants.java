package com.solrevex.telemetry.commons.constant;

/**
 * Constants to build traceparent headers.
 */
public enum TraceParentConstants {
	/**
	 * The enum has no constants and serves only as a non-instantiable holder for the string
	 * fields.
	 */
	;

	/**
	 * Name of the traceparent header.
	 */
	public static final String TRACE_PARENT = "traceparent";

	/**
	 * Version string for the 00 version, which is the default for translation from OTEL span context.
	 */
	public static final String TRACE_PARENT_VERSION_ZERO = "00";
	/**
	 * Library-defined default version for trace parent headers. This is usually {@link #TRACE_PARENT_VERSION_ZERO}.
	 */
	public static final String TRACE_PARENT_VERSION_DEFAULT = TRACE_PARENT_VERSION_ZERO;

}
