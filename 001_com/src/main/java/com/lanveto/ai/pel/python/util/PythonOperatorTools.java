package com.lanveto.ai.pel.python.util;

import com.lanveto.ai.pel.operator.DefaultPythonInternalIOObject;
import com.lanveto.ai.pel.operator.PythonCollectionMetaData;
import com.lanveto.ai.pel.operator.PythonIOObjectMetaData;
import com.lanveto.ai.pel.operator.PythonInternalIOObjectMetaData;
import com.lanveto.ai.pel.operator.SerializablePythonIOObject;
import com.lanveto.ai.pel.operator.wrapper.PythonFunctionDataType;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.gui.animation.ProcessAnimationManager;
import com.solrevex.gui.renderer.RendererService;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.nio.file.FileObject;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.tools.LogService;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

/** Tools for handling Python wrapper operators. */
public enum PythonOperatorTools {
	/**
	 * An enum without constants serves only as a holder for static helpers.
	 */
	;

	/** The python name for NumPy's ndarray class. */
	public static final String DATA_CLASS_NUMPY_NDARRAY = "numpy.ndarray";
	/** The python name for Pandas' DataFrame class. */
	public static final String DATA_CLASS_PANDAS_DF = "pandas.core.frame.DataFrame";
	/** The python name for pathlib's Path class. */
	public static final String DATA_CLASS_PATH = "pathlib.Path";
	/** The python name for BytesIO. */
	public static final String DATA_CLASS_BYTESIO = "_io.BytesIO";
	/** The python name for TextIOWrapper. */
	public static final String DATA_CLASS_TEXTIOWRAPPER = "_io.TextIOWrapper";

	/**
	 * Returns the {@link IOObject} class corresponding to the provided Python data class. If the class is included in the provided set of serializable data classes, the
	 * {@link SerializablePythonIOObject generic Python IOO} class is returned. Otherwise, the {@link DefaultPythonInternalIOObject generic internal object} is returned.
	 *
	 * @param dataClass
	 * 		the Python data class
	 * @param serializableDataClasses
	 * 		the set of valid serializable Python data classes, can be {@code null}
	 *
	 * @return the IOObject class
	 *
	 * @see #DATA_CLASS_PANDAS_DF
	 * @see #DATA_CLASS_PATH
	 */
	public static Class<? extends IOObject> getIOObjectClassForDataClass(final String dataClass, Set<String> serializableDataClasses) {
		// A null set is treated as empty, so any class outside the fixed cases maps to the
		// internal object. A null dataClass makes the string switch throw NullPointerException.
		if (serializableDataClasses == null) {
			serializableDataClasses = Collections.emptySet();
		}
		// The switch compares by exact string equality against the fully qualified Python class
		// names above. These fixed cases win over the serializable set: a DataFrame listed as
		// serializable still maps to IOTable.
		switch (dataClass) {
			case DATA_CLASS_PANDAS_DF:
				return IOTable.class;
			case DATA_CLASS_PATH:
			case DATA_CLASS_BYTESIO:
			case DATA_CLASS_TEXTIOWRAPPER:
				return FileObject.class;
			default:
				// Find out if data class is a serializable one
				return serializableDataClasses.contains(dataClass) ? SerializablePythonIOObject.class : DefaultPythonInternalIOObject.class;
		}
	}

	/**
	 * Returns the {@link PythonFunctionDataType} corresponding to the provided Python data class. If the class is included in the provided set of serializable data classes, the serializable type is returned. Otherwise, the
	 * generic internal type is returned.
	 *
	 * @param dataClass
	 * 		the Python data class
	 * @param serializableDataClasses
	 * 		the set of valid serializable Python data classes, can be {@code null}
	 *
	 * @return the data type
	 *
	 * @see #DATA_CLASS_PANDAS_DF
	 * @see #DATA_CLASS_PATH
	 */
	public static PythonFunctionDataType getDataTypeForDataClass(final String dataClass, Set<String> serializableDataClasses) {
		if (serializableDataClasses == null) {
			serializableDataClasses = Collections.emptySet();
		}
		// This mapping must stay in step with getIOObjectClassForDataClass, so that one data class
		// yields a matching IOObject class and data type.
		switch (dataClass) {
			case DATA_CLASS_PANDAS_DF:
				return PythonFunctionDataType.DATAFRAME;
			case DATA_CLASS_PATH:
			case DATA_CLASS_BYTESIO:
			case DATA_CLASS_TEXTIOWRAPPER:
				return PythonFunctionDataType.FILE;
			default:
				// Find out if data class is a serializable one
				return serializableDataClasses.contains(dataClass) ? PythonFunctionDataType.SERIALIZABLE_OBJECT : PythonFunctionDataType.INTERNAL_OBJECT;
		}
	}

	/**
	 * Returns a non-null {@link MetaData MetaData} corresponding to the provided Python data class. If the class is a {@link PythonFunctionDataType#DATAFRAME data frame} or {@link PythonFunctionDataType#FILE file} type, corresponding
	 * {@link TableMetaData TableMetaData} or generic {@code MetaData} objects are returned. If the class is included in the provided mapping of serializable data classes, the
	 * {@link PythonIOObjectMetaData serializable} type is returned. Otherwise, the generic {@link PythonInternalIOObjectMetaData internal type} is returned.
	 *
	 * @param dataClass
	 * 		the Python data class
	 * @param collection
	 * 		whether or not the meta data is for a collection
	 * @param serializableDataClasses
	 * 		the non-null mapping of valid serializable Python data classes
	 *
	 * @return the meta data, not {@code null}
	 */
	public static MetaData createMetaDataForDataClass(final String dataClass, final boolean collection, final Map<String, Set<String>> serializableDataClasses) {
		// Create meta data for data class
		MetaData metaData;
		// Here the map must be non-null because keySet() is called directly. Its keys decide
		// serializability, and the value for dataClass goes into the metadata.
		switch (getDataTypeForDataClass(dataClass, serializableDataClasses.keySet())) {
			case DATAFRAME:
				metaData = new TableMetaData();
				break;
			case FILE:
				metaData = new MetaData(FileObject.class);
				break;
			case SERIALIZABLE_OBJECT:
				metaData = new PythonIOObjectMetaData(dataClass, serializableDataClasses.get(dataClass));
				break;
			default:
				metaData = new PythonInternalIOObjectMetaData(dataClass);
				break;
		}

		// Check if meta data is collection
		if (collection) {
			// The element kind is decided above; a collection only wraps that element metadata.
			return new PythonCollectionMetaData(metaData);
		} else {
			return metaData;
		}
	}

	/**
	 * Uses reflection to set the operator's {@code isRunning} field to {@code true}.
	 *
	 * @param op
	 * 		the operator to start progress indicator for
	 */
	public static void startRunningIndicator(Operator op) {
		AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
			try {
				// This reflects on the private Operator field "isRunning". Any failure, such as a
				// renamed field, is only logged, and the operator continues without the indicator.
				final Field runningField = Operator.class.getDeclaredField("isRunning");
				runningField.setAccessible(true);
				runningField.set(op, true);
			} catch (Exception e) {
				LogService.getRoot().log(Level.WARNING, "Failed to set running state for PythonOperatorChain.", e);
			}
			return null;
		});
	}

	/**
	 * Uses reflection to set the operator's {@code isRunning} field to {@code true} and adding process animation on canvas.
	 *
	 * @param op
	 * 		the operator to start progress indicator for
	 */
	public static void startProgressAnimation(Operator op) {
		AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
			try {
				final Field runningField = Operator.class.getDeclaredField("isRunning");
				runningField.setAccessible(true);
				runningField.set(op, true);
				// getDeclaredMethod finds only methods declared on the exact runtime class of
				// INSTANCE, not inherited ones.
				final Method addAnimationMethod = ProcessAnimationManager.INSTANCE.getClass().getDeclaredMethod("addAnimationForOperator", Operator.class);
				addAnimationMethod.setAccessible(true);
				addAnimationMethod.invoke(ProcessAnimationManager.INSTANCE, op);
			} catch (Exception e) {
				LogService.getRoot().log(Level.WARNING, "Failed to set progress animation for PythonOperatorChain.", e);
			}
			return null;
		});
	}

	/**
	 * Uses reflection to set the operator's {@code isRunning} field to {@code false} and removing process animation on canvas.
	 *
	 * @param op
	 * 		the operator to stop progress indicator for
	 */
	public static void stopProgressAnimation(Operator op) {
		AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
			try {
				final Field runningField = Operator.class.getDeclaredField("isRunning");
				runningField.setAccessible(true);
				// The flag is cleared before the animation lookup, so isRunning is already false
				// even if the reflective method call fails.
				runningField.set(op, false);
				final Method removeAnimationMethod = ProcessAnimationManager.INSTANCE.getClass().getDeclaredMethod("removeAnimationForOperator", Operator.class);
				removeAnimationMethod.setAccessible(true);
				removeAnimationMethod.invoke(ProcessAnimationManager.INSTANCE, op);
			} catch (Exception e) {
				LogService.getRoot().log(Level.WARNING, "Failed to remove progress animation for PythonOperatorChain.", e);
			}
			return null;
		});
	}

	/**
	 * Uses reflection to set the operator's {@code isRunning} and {@code dirty} fields to {@code false}, marking it as completed.
	 *
	 * @param op
	 * 		the operator to set
	 */
	public static void completeOperator(Operator op) {
		AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
			try {
				final Field runningField = Operator.class.getDeclaredField("isRunning");
				runningField.setAccessible(true);
				runningField.set(op, false);
				// If the "isRunning" step throws, dirty is left unchanged.
				final Field dirtyField = Operator.class.getDeclaredField("dirty");
				dirtyField.setAccessible(true);
				dirtyField.set(op, false);
			} catch (Exception e) {
				LogService.getRoot().log(Level.WARNING, "Failed to set check mark for operator.", e);
			}
			return null;
		});
	}

	/**
	 * Returns the title under which to list the given {@code md} in descriptions.
	 *
	 * @param md
	 * 		the meta data object for which to get
	 *
	 * @return the (singular) title
	 *
	 * @see PythonIOObjectMetaData#getTitleForDescription()
	 * @see PythonInternalIOObjectMetaData#getTitleForDescription()
	 */
	public static String getTitleForDescription(final MetaData md) {
		// The Python metadata types supply their own title; all other metadata fall back to the
		// renderer name of their object class.
		if (md instanceof PythonIOObjectMetaData) {
			return ((PythonIOObjectMetaData) md).getTitleForDescription();
		} else if (md instanceof PythonInternalIOObjectMetaData) {
			return ((PythonInternalIOObjectMetaData) md).getTitleForDescription();
		} else {
			return RendererService.getName(md.getObjectClass());
		}
	}
}
