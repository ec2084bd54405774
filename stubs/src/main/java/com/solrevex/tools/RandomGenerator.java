/* Stand-in for the data science studio's API: seeded random numbers for processes and operators. */
package com.solrevex.tools;

import com.solrevex.Process;

import java.util.Random;

/**
 * A seeded random generator. Without an own seed, an operator uses the generator of its process, so that runs are
 * repeatable.
 */
public class RandomGenerator extends Random {

	private static final long serialVersionUID = 1L;

	/** generator used when there is no process */
	private static final RandomGenerator GLOBAL = new RandomGenerator(Process.DEFAULT_RANDOM_SEED);

	public RandomGenerator(long seed) {
		super(seed);
	}

	/**
	 * @param process
	 * 		the process, may be {@code null}
	 * @param seed
	 * 		an own seed, or {@code -1} to use the process's generator (or a global one without process)
	 * @return the generator
	 */
	public static RandomGenerator getRandomGenerator(Process process, int seed) {
		if (seed != -1) {
			return new RandomGenerator(seed);
		}
		return process != null ? process.getRandomGenerator() : GLOBAL;
	}
}
