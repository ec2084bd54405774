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
 * A PythonIOObject that holds its data as JSON.
 */
@SuppressWarnings("squid:MaximumInheritanceDepth")
public class SerializablePythonIOObject extends ResultObjectAdapter implements PythonIOObject,
		JsonStorableIOObject {
	/**
	 * Maximum number of JSON characters shown in the result string
	 */
	private static final int MAX_RESULT_STRING_LENGTH = 10000;

	private final String pelVersion;
	private final String json;
	private final String dataClass;
	/**
	 * Fields are filled from JSON after the no-argument constructor; the converter keeps this set
	 * unmodifiable, like the Set.copyOf result from the regular constructor.
	 */
	@JsonDeserialize(converter = ToUnmodifiableSet.class)
	private final Set<String> compatibleDataClasses;
	private final String extensionName;

	/**
	 * A converter that wraps a deserialized set in {@link Collections#unmodifiableSet(Set)}
	 *
	 * @param <T>
	 * 		the element type
	 */
	private static final class ToUnmodifiableSet<T> extends StdConverter<Set<T>, Set<T>> {

		@Override
		public Set<T> convert(final Set<T> value) {
			// must return an unmodifiable set for immutability
			return Collections.unmodifiableSet(value);
		}
	}

	@SuppressWarnings("unused")
	private SerializablePythonIOObject() {
		this(null, new HashSet<>(), null, null, null);
	}

	/**
	 * Create a new <code>SerializablePythonIOObject</code>.
	 *
	 * @param dataClass
	 * 		the data class
	 * @param json
	 * 		the JSON representation of the data
	 * @param extensionName
	 * 		the extension to resolve for the deserializer
	 * @param pythonExtensionLoaderVersion
	 * 		a version of the python extension loader
	 */
	public SerializablePythonIOObject(final String dataClass, final String json,
									  final String extensionName, final String
											  pythonExtensionLoaderVersion) {
		this(dataClass, new HashSet<>(), json, extensionName, pythonExtensionLoaderVersion);
	}

	/**
	 * Create a new <code>SerializablePythonIOObject</code>.
	 *
	 * @param dataClass
	 * 		the data class
	 * @param compatibleDataClasses
	 * 		an optional set of compatible data classes; {@code null} is treated as an empty set
	 * @param json
	 * 		the JSON representation of the data
	 * @param extensionName
	 * 		the extension to resolve the deserializer
	 * @param pythonExtensionLoaderVersion
	 * 		a version of the python extension loader
	 */
	public SerializablePythonIOObject(final String dataClass, final Set<String> compatibleDataClasses,
									  final String json, final String extensionName, final String
											  pythonExtensionLoaderVersion) {
		this.dataClass = dataClass;
		this.compatibleDataClasses =
				(compatibleDataClasses == null) ? Collections.emptySet() : Set.copyOf(compatibleDataClasses);
		this.json = json;
		this.extensionName = extensionName;
		this.pelVersion = pythonExtensionLoaderVersion;
	}

	public String getJson() {
		return json;
	}

	/**
	 * The name is always the data class.
	 */
	public String getName() {
		return getDataClass();
	}

	@Override
	public String toString() {
		return "PythonIOObject (" + getDataClass() + ")";
	}

	public String toResultString() {
		// JSON over 10000 characters is cut: a localized notice, a newline, the first 10000
		// characters, then "...". JSON of exactly 10000 characters is returned whole.
		if (json.length() > MAX_RESULT_STRING_LENGTH) {
			return I18N.getGUIMessage("gui.too_large_pyoo.result_string", new Object[0])
					+ "\n" + json.substring(0, MAX_RESULT_STRING_LENGTH) + "...";
		} else {
			return json;
		}
	}

	@Override
	public String getDataClass() {
		return dataClass;
	}

	@Override
	public Set<String> compatibleDataClasses() {
		return compatibleDataClasses;
	}

	@Override
	public String getExtensionName() {
		return extensionName;
	}

	public String getPythonExtensionLoaderVersion() {
		return pelVersion;
	}
}
