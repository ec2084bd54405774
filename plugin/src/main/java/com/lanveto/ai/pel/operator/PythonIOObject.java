package com.lanveto.ai.pel.operator;

import com.solrevex.operator.IOObject;

import java.util.Set;

/**
 * {@link IOObject} interface for Python IOObjects.
 * Implementations need to be serializable.
 *
 * @see IOObject
 * @see com.solrevex.operator.AbstractIOObject
 * @see PythonIOObjectEntry
 * @see PythonIOObjectHandler
 */
public interface PythonIOObject extends IOObject {

    /**
     * Get Python class which will be passed to external systems in order to communicate to this IOObject in a unique way.
     * These types should be communicated to external systems.
     *
     * @return the Python class
     * @see #compatibleDataClasses()
     */
    String getDataClass();

    /**
     * Set of all Python classes external systems can communicate with. These types should be used to check compatibility with external systems.
     * Meaning if ANY of the contained classes match any requested class this object is deemed compatible.
     *
     * @return the set of compatible Python classes.
     * @see #getDataClass()
     */
    Set<String> compatibleDataClasses();

    /**
     * The name of the extension which produced this object.
     *
     * @return the extension name
     */
    String getExtensionName();
}
