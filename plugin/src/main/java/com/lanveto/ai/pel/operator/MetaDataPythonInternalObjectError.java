/*
 * Port-bound setup error with ERROR severity and the fixed message key "output_internal_python". A
 * caller supplies only the port.
 */
package com.lanveto.ai.pel.operator;

import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;

public class MetaDataPythonInternalObjectError extends SimpleMetaDataError {

    public MetaDataPythonInternalObjectError(Port port) {
        super(ProcessSetupError.Severity.ERROR, port, "output_internal_python");
    }
}
