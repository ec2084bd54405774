/*
 * Holds one Python data object as an immutable record: its JSON text, its data class, further data
 * classes it is compatible with, an extension name and a loader version string. Constructors set
 * each field once, getters return them unchanged, and getName reports the data class. The object
 * is itself stored as JSON, and toResultString limits how much of the JSON is shown as a result.
 */
package com.lanveto.ai.pel.operator;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.util.StdConverter;
import com.solrevex.operator.ResultObjectAdapter;
import com.solrevex.repository.versioned.JsonStorableIOObject;
import com.solrevex.tools.I18N;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Python data object whose content is stored as JSON.
 */
public class SerializablePythonIOObject extends ResultObjectAdapter implements PythonIOObject, JsonStorableIOObject {

    //maximum length of string that is formatted as result string
    private static final int MAX_RESULT_STRING_LENGTH = 10000;

    private final String pelVersion;
    private final String json;
    private final String dataClass;

    /**
     * When Jackson fills this field, ToUnmodifiableSet wraps the set it read, matching the
     * read-only copy the constructors make.
     */
    @JsonDeserialize(converter = ToUnmodifiableSet.class)
    private final Set<String> compatibleDataClasses;
    
    private final String extensionName;

    private SerializablePythonIOObject() {
        this(null, new HashSet<>(),null, null, null);
    }

    public SerializablePythonIOObject(String dataClass, String json, String extensionName, String pelVersion) {
        this(dataClass, new HashSet<>(), json, extensionName, pelVersion);
    }

    public SerializablePythonIOObject(String dataClass, Set<String> compatibleDataClasses, String json, String extensionName, String pelVersion) {
        this.dataClass = dataClass;
        // Set.copyOf makes a read-only copy without duplicates, so later changes to the caller's
        // set do not reach this object; it throws NullPointerException on null elements.
        this.compatibleDataClasses = compatibleDataClasses == null ? Collections.emptySet() : Set.copyOf(compatibleDataClasses);
        this.json = json;
        this.extensionName = extensionName;
        this.pelVersion = pelVersion;
    }

    public String getJson() {
        return this.json;
    }

    public String getName() {
        return getDataClass();
    }


    @Override
    public String toString() {
        return "PythonIOObject (" + getDataClass() + ")";
    }

    public String toResultString() {
        // Example: a 12,000-character JSON yields the localized notice, a newline, its first
        // 10,000 characters and "..."; at exactly 10,000 characters the JSON is returned whole.
        if (json.length() > MAX_RESULT_STRING_LENGTH) {
            return I18N.getGUIMessage("gui.too_large_pyoo.result_string") + "\n"
                    + json.substring(0, MAX_RESULT_STRING_LENGTH) + "...";
        } else {
            return json;
        }
    }

    
    @Override
    public String getDataClass() {
        return this.dataClass;
    }

    @Override
    public Set<String> compatibleDataClasses() {
        return this.compatibleDataClasses;
    }

    @Override
    public String getExtensionName() {
        return this.extensionName;
    }

    public String getPythonExtensionLoaderVersion() {
        return pelVersion;
    }
    
    private static final class ToUnmodifiableSet<T>  extends StdConverter<Set<T>, Set<T>> {

		@Override
		public Set<T> convert( Set<T> value) {
			return Collections.unmodifiableSet(value);
		}
    	
    }

}
