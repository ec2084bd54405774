/*
 * Minimal internal Python object that only adds lazily created annotation storage to the abstract
 * base.
 */
package com.lanveto.ai.pel.operator;

import com.solrevex.operator.AbstractIOObject;
import com.solrevex.operator.Annotations;

/**
 * Default implementation of {@link PythonInternalIOObject}.
 */
public class DefaultPythonInternalIOObject extends AbstractIOObject implements PythonInternalIOObject {

    private Annotations annotations;

    @Override
    public Annotations getAnnotations() {
        // Created on the first call. Every later call returns the same instance, so changes made
        // to it persist.
        if (annotations == null) {
            annotations = new Annotations();
        }
        return annotations;
    }
}
