package com.lanveto.ai.pel.operator;

import com.solrevex.repository.versioned.JsonStorableIOObjectHandler;

/**
 * General {@link JsonStorableIOObjectHandler} implementation for {@link PythonIOObject} objects.
 * The implementation supports all {@link PythonIOObject} objects.
 *
 * @see PythonIOObjectEntry
 * @see PythonIOObject
 */
public class PythonIOObjectHandler extends JsonStorableIOObjectHandler<SerializablePythonIOObject, PythonIOObjectEntry> {

    /**
     * Suffix that identifies stored Python objects. Entries are matched by it.
     */
    private static final String PYTHON_IOO_SUFFIX = "rmpyoo";

    /**
     * The shared handler instance
     */
    public static final PythonIOObjectHandler INSTANCE = new PythonIOObjectHandler();

    /**
     * Private so that INSTANCE remains the only handler.
     */
    private PythonIOObjectHandler() {
        super();
    }


    @Override
    public Class<PythonIOObjectEntry> getEntryType() {
        return PythonIOObjectEntry.class;
    }

    @Override
    public String getSuffix() {
        return PYTHON_IOO_SUFFIX;
    }

    @Override
    public Class<SerializablePythonIOObject> getIOOClass() {
        return SerializablePythonIOObject.class;
    }
}
