package com.lanveto.ai.pel.python.script.result;

import com.lanveto.ai.pel.operator.wrapper.PythonFunctionDataType;
import com.lanveto.ai.pel.operator.wrapper.PythonFunctionTargetType;
import com.lanveto.ai.pel.python.script.ResourceProvider;
import com.solrevex.tools.ValidationUtilV2;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Supplier;

/**
 * Result data of a script execution.
 */
public class ScriptOutput {

	/** The name of the result object */
	private final String name;
	private final PythonFunctionTargetType target;
	private final String dataClass;
	private final PythonFunctionDataType dataType;
	private final boolean collection;
	/**
	 * The supplier and the remote ID are the only mutable fields. Both stay null until setOutput
	 * stores them.
	 */
	private Supplier<ResourceProvider<InputStream, IOException>> outputSupplier;
	private String remoteId;
	private final String id;

	/**
	 * Default constructor.
	 * 
	 * @param name       The name of the result
	 * @param id         The ID of the result
	 * @param target     The target type of the result content
	 * @param dataType   The data type of the result content
	 * @param dataClass  The specific data class of the result content
	 * @param collection True, if the data is a collection, false otherwise
	 */
	public ScriptOutput(String name, String id, PythonFunctionTargetType target, PythonFunctionDataType dataType,
			String dataClass, boolean collection) {
		// name must be non-empty and target non-null. id, dataType and dataClass may be null.
		this.name = ValidationUtilV2.requireNonEmptyString(name, "name");
		this.dataType = dataType;
		this.target = ValidationUtilV2.requireNonNull(target, "target");
		this.dataClass = dataClass;
		this.collection = collection;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public String getRemoteId() {
		return remoteId;
	}

	public PythonFunctionTargetType getTarget() {
		return target;
	}

	public PythonFunctionDataType getDataType() {
		return dataType;
	}

	public boolean isCollection() {
		return collection;
	}

	public Supplier<ResourceProvider<InputStream, IOException>> getOutput() {
		return outputSupplier;
	}

	/**
	 * Internal method to load specific result into result object. Only the first supplier set is kept, later calls
	 * do not replace it.
	 * 
	 * @param outputSupplier The result supplier
	 * @param remoteId       ID of the remote the data is stored on, null if data is stored on the machine
	 */
	public void setOutput(Supplier<ResourceProvider<InputStream, IOException>> outputSupplier, String remoteId) {
		// A non-null remote ID is recorded on every call, even after a supplier was already kept,
		// so the latest non-null remote ID wins.
		if (remoteId != null) {
			this.remoteId = remoteId;
			// A call with only a remote ID returns here, so it never reaches the null check below.
			if (outputSupplier == null) {
				// Only the remote ID is known, there is no supplier to store
				return;
			}
		}
		// The first stored supplier wins. Later suppliers, including null ones, are ignored
		// without error.
		if (this.outputSupplier != null) {
			return;
		}
		// This is reached only while no supplier is stored, so a null supplier here throws.
		this.outputSupplier = ValidationUtilV2.requireNonNull(outputSupplier, "outputSupplier");
	}

	@Override
	public String toString() {
		// id, remoteId, dataClass and the supplier are left out of this text.
		return "ScriptOutput{"
				+ "name='" + name + '\'' 
				+ ", target=" + target 
				+ ", dataType=" + dataType
				+ ", collection=" + collection 
	            + '}';
	}

	public String getDataClass() {
		return dataClass;
	}
}
