/*
 * Runner exception raised when no runner is registered for a pair of communication and data
 * exchange modes; the message names both modes via their string forms.
 */
package com.lanveto.ai.pel.python.exception;

import com.lanveto.ai.pel.python.bridge.CommunicationMode;
import com.lanveto.ai.pel.python.bridge.DataExchangeMode;

public class PythonScriptRunnerMissingException extends PythonScriptRunnerException {

    public PythonScriptRunnerMissingException(CommunicationMode communicationMode,
                                              DataExchangeMode dataExchangeMode) {
        super(String.format("No script runner found for communication mode: %s and data exchange mode: %s",
                communicationMode, dataExchangeMode));
    }
}
