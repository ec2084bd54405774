package com.lanveto.ai.pel.operator;

import com.solrevex.repository.versioned.BasicFolder;
import com.solrevex.repository.versioned.JsonIOObjectEntry;

/**
 * General {@link com.solrevex.repository.versioned.JsonIOObjectEntry} implementation for {@link PythonIOObject} objects.
 *
 * @see PythonIOObjectHandler
 * @see PythonIOObject
 */
public class PythonIOObjectEntry extends JsonIOObjectEntry<SerializablePythonIOObject> {

    /**
     * Constructor, should only be called from {@link PythonIOObjectHandler}
     *
     * @param name     the File name
     * @param parent   the parent {@link BasicFolder}
     * @param dataType the class implementing the {@link PythonIOObject}
     */
    public PythonIOObjectEntry(String name, BasicFolder parent, Class<SerializablePythonIOObject> dataType) {
        // Storage entry for SerializablePythonIOObject. All Python objects share this entry type
        // and the handler's suffix.
        super(name, parent, dataType);
    }

}
