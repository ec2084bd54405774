/* Stand-in for the data science studio's API: a function that may throw. */
package com.solrevex.tools;

import java.util.function.Function;

/**
 * A {@link Function} whose body may throw; {@link #apply} passes the original throwable on unchanged.
 *
 * @param <I> input type
 * @param <O> output type
 * @param <E> throwable type
 */
@FunctionalInterface
public interface FunctionWithThrowable<I, O, E extends Throwable> extends Function<I, O> {

	/**
	 * Applies the function.
	 */
	O applyWithException(I input) throws E;

	@Override
	default O apply(I input) {
		try {
			return applyWithException(input);
		} catch (Throwable t) {
			throw ConsumerWithThrowable.<RuntimeException>sneakyThrow(t);
		}
	}
}
