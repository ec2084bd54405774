package com.lanveto.ai.pel.operator;

import com.lanveto.ai.pel.python.util.PythonOperatorTools;
import com.solrevex.operator.ports.metadata.MetaData;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * This MetaData class represents a cached PyOO. It contains a {@link com.solrevex.operator.ports.metadata.MetaData Meta Data} object which is created
 * for the data class of the PyOO.
 *
 * @see PythonIOObjectMetaData
 */
public class CachedPythonIOObjectMetaData extends PythonIOObjectMetaData {

	/**
	 * Meta data created for the python data class of the cached object.
	 */
	private MetaData associatedMetaData;

	/**
	 * Leaves associatedMetaData null.
	 */
	public CachedPythonIOObjectMetaData() {
		super();
	}

	/**
	 * Ignore the second param. It's just to have a different parameter amount
	 *
	 * @param ioo
	 * 		the cached PythonIOObject from which this meta data will be created
	 * @param shortened
	 * 		ignored
	 */
	public CachedPythonIOObjectMetaData(CachedPythonIOObject ioo, boolean shortened) {
		this(ioo);
	}

	public CachedPythonIOObjectMetaData(CachedPythonIOObject ioo) {
		this(ioo.getDataClass(), ioo.getSerializableDataClasses(), ioo.isCollection());
	}

	/**
	 * compatibleWith must be non-null. An object built through CachedPythonIOObject always
	 * supplies at least an empty map.
	 */
	public CachedPythonIOObjectMetaData(String dataClass, Map<String, Set<String>> compatibleWith, boolean isCollection) {
		// Only the entry for this data class is passed to the parent. An absent entry becomes an
		// empty set.
		super(CachedPythonIOObject.class, dataClass, compatibleWith.get(dataClass) == null ? Collections.emptySet() :
				Set.copyOf(compatibleWith.get(dataClass)));
		associatedMetaData = PythonOperatorTools.createMetaDataForDataClass(dataClass, isCollection, compatibleWith);
	}

	@Override
	public CachedPythonIOObjectMetaData clone() {
		CachedPythonIOObjectMetaData ioMD = (CachedPythonIOObjectMetaData) super.clone();
		// The associated meta data is cloned as well, so changing the clone leaves the original
		// untouched.
		ioMD.associatedMetaData = associatedMetaData == null ? null : associatedMetaData.clone();
		return ioMD;
	}

	public MetaData getAssociatedMetaData() {
		return associatedMetaData;
	}
}
