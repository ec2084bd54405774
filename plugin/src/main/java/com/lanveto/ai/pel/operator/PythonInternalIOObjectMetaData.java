/*
 * Meta data for internal Python objects identified by a single data class. Unlike
 * PythonIOObjectMetaData it has no compatible-class set, so received meta data matches only when
 * its class equals the expected one exactly. Null input yields no errors. Internal meta data with
 * a different class yields a warning, and any other kind yields an error.
 */
package com.lanveto.ai.pel.operator;

import com.lanveto.ai.pel.python.util.PythonOperatorTools;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.ProcessSetupError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.CompatibilityLevel;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.MetaDataError;
import com.solrevex.operator.ports.metadata.SimpleMetaDataError;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

public class PythonInternalIOObjectMetaData extends MetaData {

    private String dataClass;

    public PythonInternalIOObjectMetaData() {
        super();
    }

    public PythonInternalIOObjectMetaData(String dataClass) {
        // The superclass is given the marker interface, while getObjectClass reports the default
        // implementation.
        super(PythonInternalIOObject.class);
        this.dataClass = dataClass;
    }

    @Override
    public Class<? extends IOObject> getObjectClass() {
        return DefaultPythonInternalIOObject.class;
    }

    @Override
    public String getTitleForDescription() {
        return String.format("%s (%s)", super.getTitleForDescription(), dataClass);
    }

    @Override
    public Collection<MetaDataError> getErrorsForInput(InputPort inputPort, MetaData isData, CompatibilityLevel level) {
        if (isData == null) {
            return Collections.emptyList();
        }
        if (isData instanceof PythonInternalIOObjectMetaData) {
            PythonInternalIOObjectMetaData pyIsData = (PythonInternalIOObjectMetaData) isData;
            // Objects.equals also treats two null classes as a match, as with two instances built
            // by the no-argument constructor.
            if (Objects.equals(pyIsData.getDataClass(), this.dataClass)) {
                //compatible with expected class
                return Collections.emptyList();
            }
        }
        // A received class of "B" against an expected "A" is a warning when both are internal meta
        // data. A non-internal input gives an error.
        return Collections.singletonList(new SimpleMetaDataError(isData instanceof PythonInternalIOObjectMetaData
                ? ProcessSetupError.Severity.WARNING : ProcessSetupError.Severity.ERROR,
                inputPort, "expected", getTitleForDescription(), PythonOperatorTools.getTitleForDescription(isData)));
    }

    @Override
    public PythonInternalIOObjectMetaData clone() {
        PythonInternalIOObjectMetaData ioMD = (PythonInternalIOObjectMetaData) super.clone();
        ioMD.dataClass = this.dataClass;
        return ioMD;
    }

    public String getDataClass() {
        return dataClass;
    }
}
