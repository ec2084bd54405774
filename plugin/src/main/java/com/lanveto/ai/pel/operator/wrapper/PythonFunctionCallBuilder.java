package com.lanveto.ai.pel.operator.wrapper;

import com.solrevex.tools.ValidationUtilV2;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder for a {@link PythonFunctionCall}. Must be created with mandatory information to be valid.
 */
public final class PythonFunctionCallBuilder {

	private final String function;
	private final String module;
	private final List<PythonFunctionInput> inputs = new ArrayList<>();
	private final List<PythonFunctionOutput> outputs = new ArrayList<>();
	/**
	 * Stored as given, not copied.
	 */
	private final List<String> libZips;

	public PythonFunctionCallBuilder(String function, String module, List<String> libZips) {
		// All three values are required, so a builder with an empty function, module or libZips
		// list cannot be created.
		this.function = ValidationUtilV2.requireNonEmptyString(function, "function");
		this.module = ValidationUtilV2.requireNonEmptyString(module, "module");
		this.libZips = ValidationUtilV2.requireNonEmptyList(libZips, "libZips");
	}

	/**
	 * Adds a new input to the function call builder.
	 *
	 * @param name
	 * 		the name of the value
	 * @param source
	 * 		the source of the value
	 * @param dataType
	 * 		the data type of the data to be sent over the wire
	 * @param value
	 * 		the value or the key to the value depending on the source
	 * @param isCollection
	 * 		whether the result is a collection
	 */
	public PythonFunctionCallBuilder addInput(String name, PythonFunctionSourceType source,
											  PythonFunctionDataType dataType, Object value,
											  boolean isCollection) {
		// Inputs keep the order in which they are added.
		this.inputs.add(new PythonFunctionInput(name, source, dataType, value, isCollection));
		return this;
	}

	/**
	 * Adds a new output to the function call builder.
	 *
	 * @param name
	 * 		the name of the result
	 * @param id
	 * 		a technical id of the result
	 * @param target
	 * 		the target of the value
	 * @param dataType
	 * 		the data type of the data to be sent over the wire
	 * @param dataClass
	 * 		the python data class of the output
	 * @param isCollection
	 * 		whether the result is a collection
	 * @param maxHits
	 * 		the number of results
	 */
	public PythonFunctionCallBuilder addOutput(String name, String id, PythonFunctionTargetType target,
											   PythonFunctionDataType dataType, String dataClass,
											   boolean isCollection, Integer maxHits) {
		// PythonFunctionOutput checks name, id, target, dataType and dataClass here, so a bad
		// output fails on add rather than at build time.
		this.outputs.add(
				new PythonFunctionOutput(name, id, target, dataType, dataClass, isCollection, maxHits));
		return this;
	}

	/**
	 * Builds the function call.
	 */
	public PythonFunctionCall build() {
		// Each build call hands over the same input and output list instances held by this
		// builder.
		return new PythonFunctionCall(this.function, this.module, this.inputs, this.outputs, this.libZips);
	}
}
