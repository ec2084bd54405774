package com.lanveto.ai.pel.operator;

import com.lanveto.ai.pel.python.util.PythonOperatorTools;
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

/**
 * This meta data class is used to represent a python IO Object. It contains a reference to the data class of the python object and the data classes it
 * is compatible with.
 */
public class PythonIOObjectMetaData extends MetaData {

	/**
	 * The name of the data class of the PyOO
	 */
	private String pythonDataClass;

	/**
	 * Always an unmodifiable set once a constructor with arguments has run. This is why clone can
	 * share it.
	 */
	private Set<String> compatibleWith;

	public PythonIOObjectMetaData() {
		super();
	}

	/**
	 * Ignore the second param. It's just to have a different parameter amount
	 *
	 * @param ioo
	 * 		the PythonIOObject from whom this meta data will be created
	 * @param shortened
	 * 		ignored
	 */
	public PythonIOObjectMetaData(PythonIOObject ioo, boolean shortened) {
		this(ioo);
	}

	public PythonIOObjectMetaData(PythonIOObject ioo) {
		// compatibleDataClasses never returns null here for cached objects, and the constructor
		// accepts null anyway.
		this(SerializablePythonIOObject.class, ioo.getDataClass(), ioo.compatibleDataClasses());
	}

	public PythonIOObjectMetaData(Class<? extends PythonIOObject> iooClass, String pythonDataClass, Set<String> compatibleWith) {
		super((Class) iooClass);
		this.pythonDataClass = pythonDataClass;
		this.compatibleWith = compatibleWith == null ? Collections.emptySet() : Set.copyOf(compatibleWith);
	}

	@Override
	public String getTitleForDescription() {
		return String.format("%s (%s)", super.getTitleForDescription(), pythonDataClass);
	}

	@Override
	public Collection<MetaDataError> getErrorsForInput(InputPort inputPort, MetaData isData, CompatibilityLevel level) {
		// Unknown input meta data produces no error.
		if (isData == null) {
			return Collections.emptyList();
		}
		// The check runs on the delivered side: its own class or its compatible set must contain
		// the class expected here.
		if (!(isData instanceof PythonIOObjectMetaData) ||
				!((PythonIOObjectMetaData) isData).isCompatibleWith(this.pythonDataClass)) {
			// Non-Python data is an ERROR. Python data of an incompatible class is only a WARNING.
			return Collections.singletonList(new SimpleMetaDataError(isData instanceof PythonIOObjectMetaData ?
					ProcessSetupError.Severity.WARNING :
					ProcessSetupError.Severity.ERROR,
					inputPort, "expected", new Object[]{getTitleForDescription(),
					PythonOperatorTools.getTitleForDescription(isData)}));
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public PythonIOObjectMetaData clone() {
		PythonIOObjectMetaData ioMD = (PythonIOObjectMetaData) super.clone();
		ioMD.pythonDataClass = this.pythonDataClass;
		// Shared instead of copied because the set is unmodifiable.
		ioMD.compatibleWith = this.compatibleWith;
		return ioMD;
	}

	public String getDataClass() {
		return pythonDataClass;
	}

	/**
	 * Checks if either the data classes are the same or if the given data class is compatible with the internal one.
	 */
	public boolean isCompatibleWith(String dataClass) {
		// Not symmetric: A accepting B says nothing about B accepting A.
		return Objects.equals(pythonDataClass, dataClass) || compatibleWith.contains(dataClass);
	}
}
