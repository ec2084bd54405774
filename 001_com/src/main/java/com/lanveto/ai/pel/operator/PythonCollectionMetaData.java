/*
 * Collection meta data that adds an element-level compatibility check when an input port receives
 * a collection. It first gathers the errors from the base class. If the incoming meta data is
 * itself a collection, it then appends the errors that this collection's element meta data reports
 * against the incoming element meta data.
 */
package com.lanveto.ai.pel.operator;

import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.CollectionMetaData;
import com.solrevex.operator.ports.metadata.CompatibilityLevel;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.MetaDataError;

import java.util.Collection;

/**
 * Collection meta data for {@link PythonIOObject} objects.
 */
public class PythonCollectionMetaData extends CollectionMetaData {

    public PythonCollectionMetaData() {
    }

    public PythonCollectionMetaData(MetaData elementMetaData) {
        super(elementMetaData);
    }

    public PythonCollectionMetaData(IOObjectCollection<?> col, boolean shortened) {
        super(col, shortened);
    }

    @Override
    public Collection<MetaDataError> getErrorsForInput(final InputPort inputPort, MetaData isData, CompatibilityLevel level) {
        // The addAll below adds to this returned collection, so the base result must accept
        // additions.
        Collection<MetaDataError> errors = super.getErrorsForInput(inputPort, isData, level);

        // additionally check the element meta data of the given collection
        if (isData instanceof CollectionMetaData) {
            CollectionMetaData iscData = (CollectionMetaData) isData;
            errors.addAll(getElementMetaData().getErrorsForInput(inputPort, iscData.getElementMetaData(), level));
        }

        return errors;
    }
}
