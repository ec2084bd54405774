/*
 * Describes a Python object at a port by its own data class plus a set of classes it also answers
 * to, and judges whether received meta data meets an expectation. The expected side asks the
 * received side whether it lists the expected class as its own or among its compatible ones. A
 * mismatch between two Python meta data is a warning, and any other kind of input is an error.
 * Clones share the same unmodifiable compatible set.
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
import java.util.Set;

public class PythonIOObjectMetaData extends MetaData {

    private String dataClass;
    /**
     * Set only by the two-argument constructor, as an unmodifiable copy. The no-argument
     * constructor leaves this and dataClass null.
     */
    private Set<String> compatibleWith;

    public PythonIOObjectMetaData() {
        super();
    }

    /**
     * The shortened flag has no effect: both object-based constructors read the class and
     * compatible set straight from the object.
     */
    public PythonIOObjectMetaData(PythonIOObject ioo, boolean shortened) {
        this(ioo.getDataClass(), ioo.compatibleDataClasses());
    }

    public PythonIOObjectMetaData(PythonIOObject ioo) {
        this(ioo.getDataClass(), ioo.compatibleDataClasses());
    }

    public PythonIOObjectMetaData(String dataClass, Set<String> compatibleWith) {
        super(SerializablePythonIOObject.class);
        this.dataClass = dataClass;
        // Set.copyOf detaches the field from the caller's set and rejects null elements. A null
        // argument becomes the empty set.
        this.compatibleWith = compatibleWith == null ? Collections.emptySet() : Set.copyOf(compatibleWith);
    }

    @Override
    public Class<? extends IOObject> getObjectClass() {
        return SerializablePythonIOObject.class;
    }

    @Override
    public String getTitleForDescription() {
        return String.format("%s (%s)", super.getTitleForDescription(), dataClass);
    }

    @Override
    public Collection<MetaDataError> getErrorsForInput(InputPort inputPort, MetaData isData, CompatibilityLevel level) {
        // Absent incoming meta data produces no errors.
        if (isData == null) {
            return Collections.emptyList();
        }
        if (isData instanceof PythonIOObjectMetaData) {
            PythonIOObjectMetaData pyIsData = (PythonIOObjectMetaData) isData;
            // The received side's compatible set is consulted, not this one's. If "A" is expected
            // and the received class is "B" with compatible set {"A"}, there are no errors. If "B"
            // is expected and the received class is "A", the result is a warning.
            if (pyIsData.isCompatibleWith(this.dataClass)) {
                //compatible with expected class
                return Collections.emptyList();
            }
        }
        return Collections.singletonList(new SimpleMetaDataError(isData instanceof PythonIOObjectMetaData
                ? ProcessSetupError.Severity.WARNING : ProcessSetupError.Severity.ERROR,
                inputPort, "expected", getTitleForDescription(), PythonOperatorTools.getTitleForDescription(isData)));
    }

    @Override
    public PythonIOObjectMetaData clone() {
        PythonIOObjectMetaData ioMD = (PythonIOObjectMetaData) super.clone();
        ioMD.dataClass = this.dataClass;
        // Sharing the reference is harmless because the set is unmodifiable.
        ioMD.compatibleWith = this.compatibleWith;
        return ioMD;
    }

    public String getDataClass() {
        return dataClass;
    }

    public boolean isCompatibleWith(String dataClass) {
        return Objects.equals(this.dataClass, dataClass) || compatibleWith.contains(dataClass);
    }
}
