package com.lanveto.ai.pel.operator;

import com.lanveto.ai.pel.python.script.ResourceProvider;
import com.lanveto.ai.pel.python.script.result.ScriptOutput;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.tools.ConsumerWithThrowable;
import com.solrevex.tools.ValidationUtilV2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * Delivers all outputs of a {@link PythonOperator}.
 */
class PythonResultHandler {

	/**
	 * Set to null by cleanUp, after which this handler must not deliver again.
	 */
	private PythonOperator pyOp;
	private final List<PythonResultContainer> pythonResults;
	/**
	 * Makes delivery happen at most once per handler, even if deliverOutputs is called repeatedly
	 * or from several threads.
	 */
	private final AtomicBoolean delivered = new AtomicBoolean(false);

	PythonResultHandler(PythonOperator pyOp) {
		this.pyOp = ValidationUtilV2.requireNonNull(pyOp, "pyOp must not be null!");
		this.pythonResults = new ArrayList<>();
	}

	/**
	 * Adds an output to deliver.
	 *
	 * @param outputPort
	 * 		the output port of the operator
	 * @param scriptOutput
	 * 		the {@link ScriptOutput} of the operator
	 * @param consumer
	 * 		the result stream consumer
	 */
	void addConsumerForResult(OutputPort outputPort, ScriptOutput scriptOutput,
							  ConsumerWithThrowable<ResourceProvider<InputStream, IOException>,
									  Exception> consumer) {
		pythonResults.add(new PythonResultContainer(pyOp, scriptOutput, outputPort, consumer));
	}

	/**
	 * {@return a list of all expected outputs}
	 */
	List<ScriptOutput> getAllExpectedOutputs() {
		// The list follows the order of the addConsumerForResult calls and is empty after cleanUp.
		return pythonResults.stream().map(PythonResultContainer::getScriptOutput)
				.collect(Collectors.toList());
	}

	/**
	 * Delivers all added outputs. Any input that is not processed, i.e., not transformed in this
	 * {@link PythonOperator} is passed through to the output of the operator. In case that this
	 * method needs to be called multiple times, only the first time the outputs are delivered. It
	 * thus must be safe to call the method several times.
	 *
	 * @throws UserError
	 * 		                when at least one output delivery fails
	 */
	void deliverOutputs() throws UserError {
		// The flag is set before any work, so a later call does nothing even if this first
		// delivery throws part way through.
		if (delivered.compareAndSet(false, true)) {
			// Pass-through runs first and only when a connection selector exists; the registered
			// results are delivered after it.
			if (pyOp.getConnectionSelector() != null) {
				// pass through
				pyOp.getConnectionSelector().passDataThrough();
			}
			for (PythonResultContainer resultContainer : pythonResults) {
				resultContainer.deliverOutput();
			}
		}
	}

	/**
	 * Drops the operator reference and all registered outputs.
	 */
	void cleanUp() {
		pyOp = null;
		pythonResults.clear();
	}
}
