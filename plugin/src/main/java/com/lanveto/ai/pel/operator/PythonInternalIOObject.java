package com.lanveto.ai.pel.operator;

import com.solrevex.operator.IOObject;

/**
 * Marker interface for internal Python {@link IOObject} objects. This object should only be used inside Python Operator chains.
 * For generic non-internal communication {@link PythonIOObject} should be used instead.
 */
public interface PythonInternalIOObject extends IOObject {
}
