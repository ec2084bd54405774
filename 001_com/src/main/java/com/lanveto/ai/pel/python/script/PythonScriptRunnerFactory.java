/*
 * Singleton registry mapping a communication mode and a data exchange mode to a supplier of script
 * runners. The constructor registers the command-line and WebSocket runners, both with file-system
 * exchange. createNewRunner looks up both keys and calls the supplier; both registered suppliers
 * are constructor references, so each call returns a new runner.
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
 * A Factory for all script runner implementations. An implementation has to be registered in the list of runners for this factory
 * to have it serve requests for script runners.
 */
public enum PythonScriptRunnerFactory {
    INSTANCE;

    /**
     * Two-level map with the communication mode as outer key and the data exchange mode as inner
     * key; filled only in the constructor and only read afterwards.
     */
    private final Map<CommunicationMode, Map<DataExchangeMode, Supplier<PythonScriptRunner>>> runners = new HashMap<>();

    // registers all known implementations for script runners
    PythonScriptRunnerFactory() {
        registerRunner(CommunicationMode.CMD_V1,
                DataExchangeMode.FILE_SYSTEM,
                ScriptRunnerCMDWithLocalFileTransfer::new);
        registerRunner(CommunicationMode.WEB_SOCKET_V1,
                DataExchangeMode.FILE_SYSTEM,
                ScriptRunnerWebSocketWithLocalFileTransfer::new);
    }

    public PythonScriptRunner createNewRunner(CommunicationMode communicationMode, DataExchangeMode dataExchangeMode)
            throws PythonScriptRunnerMissingException {
        // A missing entry at either level raises the same exception naming both modes, e.g.
        // WEB_SOCKET_V1 with any exchange mode other than FILE_SYSTEM fails at the second lookup.
        Map<DataExchangeMode, Supplier<PythonScriptRunner>> dataExchangeModeSupplierMap = runners.get(communicationMode);
        if (dataExchangeModeSupplierMap == null) {
            throw new PythonScriptRunnerMissingException(communicationMode, dataExchangeMode);
        }

        Supplier<PythonScriptRunner> scriptRunnerSupplier = dataExchangeModeSupplierMap.get(dataExchangeMode);
        if (scriptRunnerSupplier == null) {
            throw new PythonScriptRunnerMissingException(communicationMode, dataExchangeMode);
        }

        return scriptRunnerSupplier.get();
    }

    private void registerRunner(CommunicationMode mode, DataExchangeMode dataExchangeMode,
                                Supplier<PythonScriptRunner> runner) {
        // computeIfAbsent creates the inner map on a mode's first use; putIfAbsent keeps the first
        // supplier for a pair, so a duplicate registration is silently ignored. Mode and supplier
        // must be non-null.
        runners.computeIfAbsent(ValidationUtilV2.requireNonNull(mode, "mode"), cMode -> new HashMap<>())
                .putIfAbsent(dataExchangeMode, ValidationUtilV2.requireNonNull(runner, "runner"));
    }

}
