/*
 * Base runner that receives results over the network in arrival order. The callable from
 * prepareRun copies the script's expected outputs into a FIFO queue. Each later call to
 * setNextResultOutput pops the head and attaches the received supplier to it. cleanupRun drops the
 * queue, so results must arrive between those two calls.
 */
package com.lanveto.ai.pel.python.script;

import com.lanveto.ai.pel.distribution.PythonDistributionReference;
import com.lanveto.ai.pel.python.script.result.ScriptOutput;
import com.solrevex.tools.LogService;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.function.Supplier;
import java.util.logging.Level;

abstract class AbstractScriptRunnerWithNetworkFileTransfer implements PythonScriptRunner {

	protected String scriptId;
	private Queue<ScriptOutput> pendingExpectedOutputs;

	AbstractScriptRunnerWithNetworkFileTransfer() {}

	@Override
	public Callable<Void> prepareRun(final PythonDistributionReference distRef, final PythonBaseScript script) {
		return () -> {
			scriptId = script.getId();

			// The queue order matches the expected-outputs list, so the nth received result is
			// bound to the nth expected output.
			pendingExpectedOutputs = new LinkedList<>(script.getExpectedOutputs());
			return null;
		};
	}

	@Override
	public synchronized void cleanupRun() {
		pendingExpectedOutputs = null;
	}

	protected void setNextResultOutput(final Supplier<ResourceProvider<InputStream, IOException>> outputSupplier, final String remoteId) {
		if (pendingExpectedOutputs.isEmpty()) {
			// Results beyond the number of expected outputs are logged and discarded.
			LogService.getRoot().log(Level.WARNING, () -> "Received unexpected result from python server - ignoring it.");
		}else {
			pendingExpectedOutputs.poll().setOutput(outputSupplier, remoteId);
		}
	}

}
