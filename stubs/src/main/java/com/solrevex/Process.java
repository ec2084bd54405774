/* Stand-in for the data science studio's API: a process, i.e. operators run in order. */
package com.solrevex;

import com.solrevex.operator.MacroHandler;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorException;
import com.solrevex.tools.RandomGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A process holds operators and runs them in the order they were added. Data passes between them through connected
 * ports. Each run sets the macro {@code process_start} and informs the {@link ProcessStateListener}s when it starts and
 * when it stops; {@link #stop()} asks the running operators to stop.
 */
public class Process {

	/** the macro holding the start time of the current run in milliseconds */
	public static final String MACRO_PROCESS_START = "process_start";

	/** the seed of the process's random generator */
	public static final int DEFAULT_RANDOM_SEED = 2001;

	private final List<Operator> operators = new ArrayList<>();
	private final List<ProcessStateListener> listeners = new CopyOnWriteArrayList<>();
	private final MacroHandler macroHandler = new MacroHandler();
	private volatile boolean running;
	private volatile boolean stopRequested;
	private RandomGenerator randomGenerator = new RandomGenerator(DEFAULT_RANDOM_SEED);
	private long lastStart;

	/**
	 * Adds the operator as the last one of the process.
	 */
	public void addOperator(Operator operator) {
		operators.add(operator);
		operator.setProcess(this);
	}

	/**
	 * @return the operators in run order
	 */
	public List<Operator> getOperators() {
		return new ArrayList<>(operators);
	}

	public MacroHandler getMacroHandler() {
		return macroHandler;
	}

	/**
	 * Runs all operators in order. The random generator is reset to its seed first.
	 *
	 * @throws OperatorException
	 * 		the first error of an operator; the process stops there
	 */
	public void run() throws OperatorException {
		stopRequested = false;
		running = true;
		randomGenerator = new RandomGenerator(DEFAULT_RANDOM_SEED);
		// strictly increasing, so every run has its own start value
		lastStart = Math.max(System.currentTimeMillis(), lastStart + 1);
		macroHandler.addMacro(MACRO_PROCESS_START, String.valueOf(lastStart));
		operators.forEach(Operator::clearPorts);
		listeners.forEach(l -> l.started(this));
		try {
			for (Operator operator : operators) {
				operator.execute();
			}
		} finally {
			if (running) {
				running = false;
				listeners.forEach(l -> l.stopped(this));
			}
		}
	}

	/**
	 * Asks the process to stop: operators throw at their next stop check, and the listeners are informed now.
	 */
	public void stop() {
		stopRequested = true;
		if (running) {
			running = false;
			listeners.forEach(l -> l.stopped(this));
		}
	}

	/**
	 * @return whether a stop was requested since the last start
	 */
	public boolean shouldStop() {
		return stopRequested;
	}

	public void addProcessStateListener(ProcessStateListener listener) {
		listeners.add(listener);
	}

	public void removeProcessStateListener(ProcessStateListener listener) {
		listeners.remove(listener);
	}

	/**
	 * @return the random generator of the current run
	 */
	public RandomGenerator getRandomGenerator() {
		return randomGenerator;
	}
}
