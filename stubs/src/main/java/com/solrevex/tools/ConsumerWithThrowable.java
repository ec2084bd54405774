/* Stand-in for the data science studio's API: a consumer that may throw. */
package com.solrevex.tools;

import java.util.function.Consumer;
import java.util.logging.Level;

/**
 * A {@link Consumer} whose body may throw; {@link #accept} passes the original throwable on unchanged.
 *
 * @param <T> input type
 * @param <E> throwable type
 */
@FunctionalInterface
public interface ConsumerWithThrowable<T, E extends Throwable> extends Consumer<T> {

	/**
	 * Consumes the value.
	 */
	void acceptWithException(T value) throws E;

	@Override
	default void accept(T value) {
		try {
			acceptWithException(value);
		} catch (Throwable t) {
			throw ConsumerWithThrowable.<RuntimeException>sneakyThrow(t);
		}
	}

	/**
	 * Wraps the consumer so that anything it throws is logged at FINE and otherwise ignored.
	 *
	 * @return a consumer that never throws
	 */
	static <T, E extends Throwable> Consumer<T> suppress(ConsumerWithThrowable<T, E> consumer) {
		return value -> {
			try {
				consumer.acceptWithException(value);
			} catch (Throwable t) {
				LogService.getRoot().log(Level.FINE, "Suppressed exception", t);
			}
		};
	}

	/**
	 * Throws the throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	static <X extends Throwable> X sneakyThrow(Throwable t) throws X {
		throw (X) t;
	}
}
