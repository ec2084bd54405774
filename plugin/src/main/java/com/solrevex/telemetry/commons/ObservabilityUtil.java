package com.solrevex.telemetry.commons;

import com.solrevex.telemetry.commons.constant.TraceParentConstants;
import com.solrevex.telemetry.commons.exception.ObservabilityNotAvailableException;
import com.solrevex.telemetry.commons.exception.SpanNotValidException;

import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Context;

import java.net.http.HttpRequest;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Soft-dependency-utility for observability support for HTTP invocations, supporting transparent contexts in
 * multi-threaded environments and more.
 * <p>
 * If {@link #isObservabilityAvailable() observability is not available}, i.e. there is no
 * {@code io.opentelemetry:opentelemetry-context} and associated observability-classes in the classpath, all methods will
 * behave as if the context is empty, i.e. return null-values and basic instances. It is as if there is nothing
 * available to restore.
 * <p>
 * <b>Note:</b> As the methods of this class allow support for useful caller-context-restoring -- e.g. by
 * {@link #wrapRunnable(Runnable) wrapping} a runnable on the current thread -- these methods may create OTEL context,
 * i.e. use some observability classes, and are therefore classloader-restricted.
 */
public enum ObservabilityUtil {
	/**
	 * The enum has no constants and serves only as a non-instantiable holder for the static
	 * helpers.
	 */
	;

	/**
	 * Static initializers run in textual order, so this list must stay above the block that reads
	 * it.
	 */
	private static final List<String> OBSERVABILITY_CLASSES = List.of(
			"io.opentelemetry.api.trace.Span",
			"io.opentelemetry.context.Context"
	);

	/**
	 * This flag is computed once at class initialization, so later classpath changes are not
	 * picked up.
	 */
	private static final boolean OBSERVABILITY_AVAILABLE;

	static {
		boolean observabilityAvailable = true;
		// This uses the loader of this class, so the result reflects what this class can link
		// against, not the context loader of the current thread.
		ClassLoader classLoader = ObservabilityUtil.class.getClassLoader();
		for (String cn : OBSERVABILITY_CLASSES) {
			try {
				// loadClass only loads the class; it does not run the static initializers of the
				// OTEL classes.
				classLoader.loadClass(cn);
			} catch (ClassNotFoundException | NoClassDefFoundError e) {
				// NoClassDefFoundError is caught too, because a class can be found yet fail to
				// link when its own dependencies are missing. One missing class is enough to
				// switch every helper to its fallback.
				observabilityAvailable = false;
				break;
			}
		}
		OBSERVABILITY_AVAILABLE = observabilityAvailable;
	}


	/**
	 * Checks if observability is available, i.e. if
	 * {@code io.opentelemetry:opentelemetry-context} and associated observability-classes are available in the
	 * classpath.
	 * <p>
	 * If observability is not available, all methods will behave as if the context is empty, i.e. return null-values and
	 * basic instances. It is as if there is nothing available to restore.
	 *
	 * @return {@code true} if observability is available; otherwise {@code false}
	 */
	public static boolean isObservabilityAvailable() {
		return OBSERVABILITY_AVAILABLE;
	}

	/**
	 * Gets the HTTP traceparent header value, e.g. generated from the Otel's {@link Span#current() current span}.
	 * <p>
	 * This value may be used as the {@code traceparent} header value, e.g. to
	 * {@link HttpRequest.Builder#header(String, String) set it in a HTTP request}.
	 * <p>
	 * The passed {@code Object span} must be an Otel-{@link Span}.
	 *
	 * @param span
	 * 		to get the HTTP header value for
	 * @return the value for a HTTP traceparent header
	 * @throws SpanNotValidException
	 * 		if the span is not a valid span
	 * @throws ObservabilityNotAvailableException
	 * 		if observability is not available
	 * @see #getSafeTraceParentHeaderValue(Object, ExceptionHandler)
	 */
	public static String getTraceParentHeaderValue(Object span) throws SpanNotValidException {
		if (OBSERVABILITY_AVAILABLE) {
			// Any non-Span input, null included, is reported as an invalid span rather than
			// failing with a ClassCastException.
			if (!(span instanceof Span)) {
				throw new SpanNotValidException("Observability is available, but 'span' is not a Span");
			}
			return TraceParentHeaderUtil.getHeaderValue((Span) span);
		}
		// ObservabilityNotAvailableException extends SpanNotValidException, so callers that catch
		// the checked type also receive this case.
		throw new ObservabilityNotAvailableException("Observability is not available");
	}

	/**
	 * A functional interface for handling any exception that may occur during the retrieval of the trace parent header.
	 * <p>
	 * This can be used to transform the exception into a {@link RuntimeException}, if necessary.
	 */
	@FunctionalInterface
	public interface ExceptionHandler<E extends RuntimeException> extends BiFunction<String, Throwable, E> {

		/**
		 * Handles an exception that occurred during the retrieval of the trace parent header.
		 *
		 * @param message
		 * 		the exception message
		 * @param cause
		 * 		the exception instance
		 * @return a {@link RuntimeException} to be thrown, or {@code null} if the exception should be ignored
		 */
		E handleException(String message, Throwable cause);

		@Override
		default E apply(String message, Throwable cause) {
			return handleException(message, cause);
		}
	}

	/**
	 * Like {@link #getTraceParentHeaderValue(Object)}, but exceptions are handled by the provided
	 * {@link ExceptionHandler}.
	 * <p>
	 * If no exception handler is provided, an {@link IllegalArgumentException} will be thrown if the passed span is
	 * invalid.
	 *
	 * @param span
	 * 		the OTEL span
	 * @param exceptionHandler
	 * 		a handler for any exceptions that may occur; may be {@code null}
	 * @return the value for the traceparent header, with the same semantics as {@link #getTraceParentHeaderValue(Object)}
	 */
	public static String getSafeTraceParentHeaderValue(Object span, ExceptionHandler<?> exceptionHandler) {
		// This is checked before the try block, because ObservabilityNotAvailableException is a
		// SpanNotValidException and would otherwise reach the handler below.
		if (!OBSERVABILITY_AVAILABLE) {
			return null; // no observability available
		}
		try {
			return getTraceParentHeaderValue(span);
		} catch (SpanNotValidException e) {
			if (exceptionHandler == null) {
				// This matches the (String, Throwable) constructor, so the message and the
				// original exception carry over as the cause.
				exceptionHandler = IllegalArgumentException::new;
			}
			RuntimeException exception = exceptionHandler.handleException(e.getMessage(), e);
			// A handler that returns null swallows the failure, and the caller gets no header
			// value.
			if (exception != null) {
				throw exception;
			}
			return null;
		}
	}

	/**
	 * Copies the passed {@code HttpRequest request}, adds the {@code traceparent} header from the current trace, and
	 * returns the new request.
	 * <p>
	 * This acts as if {@link #getSafeTraceParentHeaderValue(Object, ExceptionHandler)} is called with a
	 * {@code null} exception handler. This means that if the {@code traceparent} header cannot be added because of an
	 * invalid context, an {@link IllegalArgumentException} will be thrown.
	 * <p>
	 * If the traceparent header was added, the request is not further changed or verified.
	 *
	 * @param request
	 * 		the request to add the {@code traceparent} header to, or if not available, return the request
	 * @return a sanitized request with, if available, a correct {@code traceparent} HTTP header appropriate for
	 * the current HTTP call, or the {@code request} if no sanitization is possible
	 * @throws IllegalArgumentException
	 * 		if a trace is available, but not appropriate for a {@code traceparent} HTTP header
	 * @see #transformHttpRequest(HttpRequest, ExceptionHandler)
	 */
	public static HttpRequest transformHttpRequest(HttpRequest request) {
		return transformHttpRequest(request, null);
	}

	/**
	 * Copies the passed {@code HttpRequest request}, adds the {@code traceparent} header from the current trace, and
	 * returns the new request.
	 * <p>
	 * <ul>
	 * <li>If the traceparent header was added, the request is not further changed or verified.</li>
	 * <li>If the traceparent header is not available, the request is returned as-is.</li>
	 * </ul>
	 *
	 * @param request
	 * 		the request to add the {@code traceparent} header to, or if not available, return the request
	 * @param exceptionHandler
	 * 		a handler for any exceptions that may occur; may be {@code null}
	 * @return a sanitized request with, if available, a correct {@code traceparent} HTTP header appropriate for
	 * the current HTTP call, or the {@code request} if no sanitization is possible
	 */
	public static HttpRequest transformHttpRequest(HttpRequest request, ExceptionHandler<?> exceptionHandler) {
		// Span.current() is only reached when the OTEL classes were found at class initialization.
		if (OBSERVABILITY_AVAILABLE) {
			// Span.current() never returns null; without an active span it yields the invalid
			// span.
			String headerValue = getSafeTraceParentHeaderValue(Span.current(), exceptionHandler);
			if (headerValue == null) {
				// With no header value, for example when the handler swallowed the failure, the
				// original request is returned unchanged.
				return request;
			}
			// HttpRequest is immutable, so the header goes onto a builder copied from the request
			// and a new request is built.
			return HTTPRequestBuilderUtil.newBuilder(request).header(TraceParentConstants.TRACE_PARENT, headerValue).build();
		}
		return request;
	}

	//
	// Wrapper methods
	//


	/**
	 * If observability is not available, returns the basic {@code runnable}; otherwise returns a wrapped version of the
	 * {@code runnable} that restores the {@link Context#current() current context} during runtime.
	 *
	 * @param runnable
	 * 		to potentially wrap
	 * @return {@code runnable} or a wrapped equivalent
	 */
	public static Runnable wrapRunnable(Runnable runnable) {
		if (OBSERVABILITY_AVAILABLE) {
			// Context.current() is read now, on the wrapping thread. The wrapper makes that
			// context current for each run and restores the previous one afterwards.
			return Context.current().wrap(runnable);
		}
		return runnable;
	}

	/**
	 * If observability is not available, returns the basic {@code callable}; otherwise returns a wrapped version of the
	 * {@code callable} that restores the {@link Context#current() current context} during runtime.
	 *
	 * @param callable
	 * 		to potentially wrap
	 * @return {@code callable} or a wrapped equivalent
	 */
	public static <T> Callable<T> wrapCallable(Callable<T> callable) {
		if (OBSERVABILITY_AVAILABLE) {
			// The same capture rule as wrapRunnable applies: the context of the calling thread at
			// wrap time.
			return Context.current().wrap(callable);
		}
		return callable;
	}

	/**
	 * If observability is not available, returns the basic {@code supplier}; otherwise returns a wrapped version of the
	 * {@code supplier} that restores the {@link Context#current() current context} during runtime.
	 *
	 * @param supplier
	 * 		to potentially wrap
	 * @return {@code supplier} or a wrapped equivalent
	 */
	public static <T> Supplier<T> wrapSupplier(Supplier<T> supplier) {
		if (OBSERVABILITY_AVAILABLE) {
			// The context is captured at wrap time, not when the supplier is later invoked.
			return Context.current().wrapSupplier(supplier);
		}
		return supplier;
	}

	/**
	 * If observability is not available, returns the basic {@code consumer}; otherwise returns a wrapped version of the
	 * {@code consumer} that restores the {@link Context#current() current context} during runtime.
	 *
	 * @param consumer
	 * 		to potentially wrap
	 * @return {@code consumer} or a wrapped equivalent
	 */
	public static <T> Consumer<T> wrapConsumer(Consumer<T> consumer) {
		if (OBSERVABILITY_AVAILABLE) {
			return Context.current().wrapConsumer(consumer);
		}
		return consumer;
	}

	/**
	 * If observability is not available, returns the basic {@code biConsumer}; otherwise returns a wrapped version of
	 * the {@code biConsumer} that restores the {@link Context#current() current context} during runtime.
	 *
	 * @param biConsumer
	 * 		to potentially wrap
	 * @return {@code biConsumer} or a wrapped equivalent
	 */
	public static <T, U> BiConsumer<T, U> wrapBiConsumer(BiConsumer<T, U> biConsumer) {
		if (OBSERVABILITY_AVAILABLE) {
			// Context offers a wrapConsumer overload for BiConsumer; the context is captured here,
			// at wrap time.
			return Context.current().wrapConsumer(biConsumer);
		}
		return biConsumer;
	}

	/**
	 * If observability is not available, returns the basic {@code function}; otherwise returns a wrapped version of the
	 * {@code function} that restores the {@link Context#current() current context} during runtime.
	 *
	 * @param function
	 * 		to potentially wrap
	 * @return {@code function} or a wrapped equivalent
	 */
	public static <T, R> Function<T, R> wrapFunction(Function<T, R> function) {
		if (OBSERVABILITY_AVAILABLE) {
			return Context.current().wrapFunction(function);
		}
		return function;
	}

	/**
	 * If observability is not available, returns the basic {@code biFunction}; otherwise returns a wrapped version of
	 * the {@code biFunction} that restores the {@link Context#current() current context} during runtime.
	 *
	 * @param biFunction
	 * 		to potentially wrap
	 * @return {@code biFunction} or a wrapped equivalent
	 */
	public static <T, U, R> BiFunction<T, U, R> wrapBiFunction(BiFunction<T, U, R> biFunction) {
		if (OBSERVABILITY_AVAILABLE) {
			// Context offers a wrapFunction overload for BiFunction; the context is captured here,
			// at wrap time.
			return Context.current().wrapFunction(biFunction);
		}
		return biFunction;
	}

	/**
	 * Returns an executor that wrap tasks using the {@link Context#taskWrapping(Executor) OTEL wrapper}.
	 * <p>
	 * If observability is not available, returns the basic {@code executor}; otherwise returns a wrapped version of the
	 * {@code executor} that restores the context that is current when the task is submitted.
	 *
	 * @param executor
	 * 		to potentially wrap
	 * @return {@code executor} or a wrapped equivalent with task-wrapping
	 */
	public static Executor wrapExecutorAtSubmission(Executor executor) {
		if (OBSERVABILITY_AVAILABLE) {
			// taskWrapping reads the context at each submission, so every task carries the context
			// of its submitter rather than the one current now.
			return Context.taskWrapping(executor);
		}
		return executor;
	}

	/**
	 * Returns an executor that wrap tasks using the {@link Context#wrap(Executor) OTEL wrapper}. This means that every
	 * task submitted via this executor will be wrapped and then executed using {@link Context#wrap(Runnable)
	 * wrapRunnable}.
	 * <p>
	 * If observability is not available, returns the basic {@code executor}; otherwise returns a wrapped version of the
	 * {@code executor} that restores the context current at creation when the task is <em>executed</em>.
	 *
	 * @param executor
	 * 		to potentially wrap
	 * @return {@code executor} or a wrapped equivalent with task-wrapping
	 */
	public static Executor wrapExecutorAtCreation(Executor executor) {
		if (OBSERVABILITY_AVAILABLE) {
			// The context is fixed now, and every task later runs in it, whichever thread submits
			// the task.
			return Context.current().wrap(executor);
		}
		return executor;
	}

	/**
	 * Returns an executor that wrap tasks using the {@link Context#taskWrapping(ExecutorService) OTEL wrapper}.
	 * <p>
	 * If observability is not available, returns the basic {@code executorService}; otherwise returns a wrapped version
	 * of the {@code executorService} that restores the context that is current when the task is submitted.
	 *
	 * @param executorService
	 * 		to potentially wrap
	 * @return {@code executorService} or a wrapped equivalent with task-wrapping
	 */
	public static ExecutorService wrapExecutorServiceAtSubmission(ExecutorService executorService) {
		if (OBSERVABILITY_AVAILABLE) {
			// As with wrapExecutorAtSubmission, each task captures the context that is current
			// when it is submitted.
			return Context.taskWrapping(executorService);
		}
		return executorService;
	}

	/**
	 * Returns an executor that wrap tasks using the {@link Context#wrap(ExecutorService) OTEL wrapper}. This means that
	 * every task submitted via this executor will be wrapped and then executed using {@link Context#wrap(Runnable)
	 * wrapRunnable}.
	 * <p>
	 * If observability is not available, returns the basic {@code executorService}; otherwise returns a wrapped version
	 * of the {@code executorService} that restores the context current at creation when the task is <em>executed</em>.
	 *
	 * @param executorService
	 * 		to potentially wrap
	 * @return {@code executorService} or a wrapped equivalent with task-wrapping
	 */
	public static ExecutorService wrapExecutorServiceAtCreation(ExecutorService executorService) {
		if (OBSERVABILITY_AVAILABLE) {
			// As with wrapExecutorAtCreation, all tasks run in the context that is current at this
			// call.
			return Context.current().wrap(executorService);
		}
		return executorService;
	}

	/**
	 * Like {@link #collectContext(ExceptionHandler)} with no custom exception handler.
	 *
	 * @return a collected context; never {@code null}
	 */
	public static ObservabilityContext collectContext() {
		// A null handler makes invalid spans surface as IllegalArgumentException when the context
		// is queried.
		return collectContext(null);
	}

	/**
	 * Collects the current {@link Context} and returns it for later reuse.
	 * <p>
	 * If no valid Span is available when querying the context, the exception is passed to the provided exception
	 * handler; if the handler returns {@code null}, calling methods will receive {@code null} values instead of
	 * exceptions.
	 *
	 * @param exceptionHandler
	 * 		to use under special scenarios; may be {@code null}; handling is as in
	 * 		{@link #getSafeTraceParentHeaderValue(Object, ExceptionHandler)}.
	 * @return a collected context; never {@code null}
	 */
	public static ObservabilityContext collectContext(ExceptionHandler<?> exceptionHandler) {
		// The snapshot is taken inside the constructor, so it holds the context of this thread at
		// this moment.
		if (OBSERVABILITY_AVAILABLE) {
			return new SpanObservabilityContext(exceptionHandler);
		}
		// NOOP keeps the never-null contract: it restores nothing and returns null for every
		// identifier.
		return ObservabilityContext.NOOP;
	}

	/**
	 * This package-private helper is shared with SpanObservabilityContext. It rejects a missing
	 * span, a missing span context, and an invalid one, such as the span that Span.current()
	 * yields without an active span.
	 */
	static Span checkSpan(Span span) throws SpanNotValidException {
		if (span == null || span.getSpanContext() == null) {
			throw new SpanNotValidException("No observation context available");
		}
		if (!span.getSpanContext().isValid()) {
			throw new SpanNotValidException("Invalid observation context: " + span);
		}
		return span;
	}
}
