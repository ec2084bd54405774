/* Stand-in for the data science studio's API: where an operator's tasks run. */
package com.solrevex.core.concurrency;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Runs tasks for an operator.
 */
public interface ConcurrencyContext {

	/**
	 * Runs the tasks and waits for them.
	 *
	 * @return their results in order
	 * @throws ExecutionException
	 * 		if a task fails; its exception is the cause
	 * @throws ExecutionStoppedException
	 * 		if the work was stopped
	 */
	<T> List<T> call(List<Callable<T>> callables) throws ExecutionException, ExecutionStoppedException;

	/**
	 * @throws ExecutionStoppedException
	 * 		if the work was stopped
	 */
	void checkStatus() throws ExecutionStoppedException;
}
