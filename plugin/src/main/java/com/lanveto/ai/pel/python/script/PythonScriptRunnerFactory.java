/*
 * Enum singleton that maps each pair of communication mode and data exchange mode to a runner
 * constructor. The constructor fills the map, and the shown code never writes to it afterwards.
 * createNewRunner looks up the pair and builds a runner.
 */
package com.lanveto.ai.pel.python.script;

import com.lanveto.ai.pel.python.bridge.CommunicationMode;
import com.lanveto.ai.pel.python.bridge.DataExchangeMode;
import com.lanveto.ai.pel.python.exception.PythonScriptRunnerMissingException;
import com.solrevex.tools.ValidationUtilV2;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Creates {@link PythonScriptRunner}s on demand for a given communication mode and data exchange mode.
 *
 */
public enum PythonScriptRunnerFactory {
	INSTANCE;

	/**
	 * Outer key is the communication mode and inner key the data exchange mode. The value creates
	 * a runner.
	 */
	private final Map<CommunicationMode, Map<DataExchangeMode, Supplier<PythonScriptRunner>>> runners = new HashMap<>();


	PythonScriptRunnerFactory() {
		// Only these two pairs are registered, both under NETWORK, so any other pair fails in
		// createNewRunner.
		registerRunner(CommunicationMode.CMD_V1, DataExchangeMode.NETWORK, ScriptRunnerCMDWithLocalFileTransfer::new);
		registerRunner(CommunicationMode.WEB_SOCKET_V1, DataExchangeMode.NETWORK, ScriptRunnerWebSocketWithNetworkFileTransfer::new);
	}

	public PythonScriptRunner createNewRunner(final CommunicationMode communicationMode, final DataExchangeMode dataExchangeMode) throws PythonScriptRunnerMissingException {
		final Map<DataExchangeMode, Supplier<PythonScriptRunner>> dataExchangeModeSupplierMap = runners.get(communicationMode);
		if (dataExchangeModeSupplierMap == null) {
			// An unknown communication mode and an unknown exchange mode raise the same exception.
			throw new PythonScriptRunnerMissingException(communicationMode, dataExchangeMode);
		}
		final Supplier<PythonScriptRunner> scriptRunnerSupplier = dataExchangeModeSupplierMap.get(dataExchangeMode);
		if (scriptRunnerSupplier == null) {
			throw new PythonScriptRunnerMissingException(communicationMode, dataExchangeMode);
		}
		// The supplier is a constructor reference, so every call returns a new runner instance.
		return scriptRunnerSupplier.get();
	}

	private void registerRunner(final CommunicationMode mode, final DataExchangeMode dataExchangeMode, final Supplier<PythonScriptRunner> runner) {
		// putIfAbsent keeps the first runner registered for a pair, so a duplicate registration is
		// silently ignored. A null mode or runner is rejected.
		runners.computeIfAbsent(ValidationUtilV2.requireNonNull(mode, "mode"), cMode -> new HashMap<>())
				.putIfAbsent(dataExchangeMode, ValidationUtilV2.requireNonNull(runner, "runner"));
	}

}
