/* Stand-in for the data science studio's API: a concurrency context running tasks one after the other. */
package com.solrevex.studio.concurrency.internal;

import com.solrevex.core.concurrency.ConcurrencyContext;
import com.solrevex.core.concurrency.ExecutionStoppedException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.function.BooleanSupplier;

/**
 * Runs the tasks in the calling thread, one after the other, and checks before each whether it was stopped.
 */
public class SequentialConcurrencyContext implements ConcurrencyContext {

	private final BooleanSupplier stopped;

	/**
	 * A context that is never stopped.
	 */
	public SequentialConcurrencyContext() {
		this(() -> false);
	}

	/**
	 * @param stopped
	 * 		tells whether the work was stopped
	 */
	public SequentialConcurrencyContext(BooleanSupplier stopped) {
		this.stopped = stopped;
	}

	@Override
	public <T> List<T> call(List<Callable<T>> callables) throws ExecutionException, ExecutionStoppedException {
		List<T> results = new ArrayList<>(callables.size());
		for (Callable<T> callable : callables) {
			checkStatus();
			try {
				results.add(callable.call());
			} catch (ExecutionStoppedException e) {
				throw e;
			} catch (Exception e) {
				throw new ExecutionException(e);
			}
		}
		return results;
	}

	@Override
	public void checkStatus() throws ExecutionStoppedException {
		if (stopped.getAsBoolean()) {
			throw new ExecutionStoppedException();
		}
	}
}
