/*
 * Describes one output of a Python function call, validated when the builder creates it and
 * exposed to Jackson through annotated getters. Each field is set once and only read afterwards.
 */
package com.lanveto.ai.pel.operator.wrapper;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.solrevex.tools.ValidationUtilV2;

/**
 * A Python function output.
 */
public class PythonFunctionOutput {

	private final String name;
	private final PythonFunctionTargetType target;
	private final PythonFunctionDataType dataType;
	private final String dataClass;
	private final boolean collection;
	private final Integer maxHits;
	private final String id;

	PythonFunctionOutput(String name, String id, PythonFunctionTargetType target,
						 PythonFunctionDataType dataType, String dataClass, boolean collection,
						 Integer maxHits) {
		// Name, id and data class must be non-empty, and target and data type non-null. Collection
		// and maxHits are taken unchecked, so maxHits may be null.
		this.name = ValidationUtilV2.requireNonEmptyString(name, "name");
		this.target = ValidationUtilV2.requireNonNull(target, "target");
		this.dataType = ValidationUtilV2.requireNonNull(dataType, "dataType");
		this.dataClass = ValidationUtilV2.requireNonEmptyString(dataClass, "dataClass");
		this.collection = collection;
		this.id = ValidationUtilV2.requireNonEmptyString(id, "id");
		this.maxHits = maxHits;
	}

	@JsonProperty
	public String getName() {
		return name;
	}

	@JsonProperty
	public String getId() {
		return id;
	}

	@JsonProperty
	public PythonFunctionTargetType getTarget() {
		return target;
	}

	/**
	 * Data type and max hits use snake case JSON names, while the other properties keep their
	 * getter names.
	 */
	@JsonProperty("data_type")
	public PythonFunctionDataType getDataType() {
		return dataType;
	}

	@JsonProperty("max_hits")
	public Integer getMaxHits() {
		return maxHits;
	}

	@JsonProperty("collection")
	public boolean isCollection() {
		return collection;
	}

	@Override
	public String toString() {
		return "PythonFunctionOutput{" +
				"name='" + name +
				"'id='" + id + "', " +
				"target=" + target +
				", dataType=" + dataType +
				", collection=" + collection +
				", maxHits=" + maxHits +
				'}';
	}

	/**
	 * Unlike the other getters, this one has no JsonProperty annotation, so whether data class
	 * appears in the JSON depends on the mapper's auto-detection settings.
	 */
	public String getDataClass() {
		return dataClass;
	}
}
