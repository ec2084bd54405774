package com.lanveto.ai.pel.python.util;

import com.lanveto.ai.pel.operator.CachedPythonIOObject;
import com.lanveto.ai.pel.operator.PythonCollectionMetaData;
import com.lanveto.ai.pel.operator.PythonIOObject;
import com.lanveto.ai.pel.operator.PythonIOObjectMetaData;
import com.lanveto.ai.pel.operator.SerializablePythonIOObject;
import com.lanveto.ai.pel.operator.wrapper.PythonFunctionDataType;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.table.TableMetaData;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Contains operator-specific Python tools
 */
public enum PythonOperatorTools {
	/**
	 * Enum without constants so the class can't be instantiated; it only holds static helpers and
	 * constants.
	 */
	;

	public static final String DATA_CLASS_NUMPY_ND_ARRAY = "numpy.ndarray";
	public static final String DATA_CLASS_PANDAS_DF = "pandas.core.frame.DataFrame";
	public static final String DATA_CLASS_PATH = "pathlib.Path";
	public static final String DATA_CLASS_BYTES_IO = "_io.BytesIO";
	public static final String DATA_CLASS_TEXT_IO_WRAPPER = "_io.TextIOWrapper";

	/**
	 * Returns the general {@link IOObject} class that is suitable to wrap the given Python data class
	 *
	 * @param dataClass
	 * 		the Python data class
	 * @param serializableDataClasses
	 * 		the serializable Python data classes
	 * @return the IO object class
	 */
	public static Class<? extends IOObject> getIOObjectClassForDataClass(String dataClass, Set<String> serializableDataClasses) {
		// A null set is treated as empty, so unknown classes map to CachedPythonIOObject. A null
		// dataClass makes the switch throw.
		if (serializableDataClasses == null) {
			serializableDataClasses = Collections.emptySet();
		}

		// Matching is exact on fully qualified Python class names. Classes without a case,
		// numpy.ndarray included, fall to the default branch.
		switch (dataClass) {
			case DATA_CLASS_PANDAS_DF: {
				return IOTable.class;
			}
			case DATA_CLASS_PATH, DATA_CLASS_BYTES_IO, DATA_CLASS_TEXT_IO_WRAPPER: {
				return FileObject.class;
			}
			default:
				return serializableDataClasses.contains(dataClass) ? SerializablePythonIOObject.class : CachedPythonIOObject.class;
		}
	}

	/**
	 * Returns the general {@link PythonFunctionDataType} class that is suitable to wrap the given Python data class
	 *
	 * @param dataClass
	 * 		the Python data class
	 * @param serializableDataClasses
	 * 		the serializable Python data classes
	 * @return suitable data type
	 */
	public static PythonFunctionDataType getDataTypeForDataClass(String dataClass, Set<String> serializableDataClasses) {
		// This mapping must stay in sync with getIOObjectClassForDataClass: DATAFRAME pairs with
		// IOTable, FILE with FileObject.
		if (serializableDataClasses == null) {
			serializableDataClasses = Collections.emptySet();
		}

		switch (dataClass) {
			case DATA_CLASS_PANDAS_DF: {
				return PythonFunctionDataType.DATAFRAME;
			}
			case DATA_CLASS_PATH, DATA_CLASS_BYTES_IO, DATA_CLASS_TEXT_IO_WRAPPER: {
				return PythonFunctionDataType.FILE;
			}
			default:
				return serializableDataClasses.contains(dataClass) ? PythonFunctionDataType.SERIALIZABLE_OBJECT : PythonFunctionDataType.INTERNAL_OBJECT;
		}
	}

	/**
	 * Creates the fitting {@link MetaData} that can wrap a Python data class object.
	 *
	 * @param dataClass
	 * 		the data class that should be wrapped by the metadata
	 * @param collection
	 * 		on {@code true} the metadata wraps a collection of objects
	 * @param serializableDataClasses
	 * 		the serializable Python data classes
	 * @return the metadata
	 */
	public static MetaData createMetaDataForDataClass(String dataClass, boolean collection, Map<String, Set<String>> serializableDataClasses) {
		MetaData metaData;

		// The map must be non-null here. Its keys decide serializability, and its value for
		// dataClass goes into the metadata.
		switch (getDataTypeForDataClass(dataClass, serializableDataClasses.keySet())) {
			case DATAFRAME: {
				metaData = new TableMetaData();
				break;
			}
			case FILE: {
				metaData = new MetaData(FileObject.class);
				break;
			}
			case SERIALIZABLE_OBJECT: {
				metaData = new PythonIOObjectMetaData(SerializablePythonIOObject.class, dataClass, serializableDataClasses.get(dataClass));
				break;
			}
			default: {
				// dataClass is not a key in this branch, so the value looked up for it is absent.
				metaData = new PythonIOObjectMetaData(PythonIOObject.class, dataClass, serializableDataClasses.get(dataClass));
			}
		}

		// For collections, the element metadata built above is wrapped rather than replaced.
		return collection ? new PythonCollectionMetaData(metaData) : metaData;
	}

	/**
	 * Attempts to get a human-readable variant of the metadata for use in descriptions, such as when previewing the result in PEL operators.
	 *
	 * @param md
	 * 		the metadata
	 * @return the title
	 */
	public static String getTitleForDescription(MetaData md) {
		// Python object metadata supplies its own title; any other type falls back to the renderer
		// name of its object class.
		if (md instanceof PythonIOObjectMetaData) {
			return ((PythonIOObjectMetaData) md).getTitleForDescription();
		}
		return RendererService.getName(md.getObjectClass());
	}

}
