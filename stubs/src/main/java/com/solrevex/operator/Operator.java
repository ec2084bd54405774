/* Stand-in for the data science studio's API: an operator, the unit of work of a process. */
package com.solrevex.operator;

import com.solrevex.Process;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.InputPorts;
import com.solrevex.operator.ports.OutputPorts;
import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.metadata.MDTransformer;
import com.solrevex.parameter.ParameterHandler;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.tools.LogService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * An operator: created from its {@link OperatorDescription}, it has input and output ports, parameters declared by
 * {@link #getParameterTypes()} and holding text values, and does its work in {@link #doWork()}, run by
 * {@link #execute()}.
 */
public abstract class Operator implements ParameterHandler {

	private final OperatorDescription description;
	private final InputPorts inputPorts = new InputPorts(() -> this);
	private final OutputPorts outputPorts = new OutputPorts(() -> this);
	private final MDTransformer transformer = new MDTransformer();
	private final Map<String, String> parameters = new HashMap<>();
	private final boolean[] breakpoints = new boolean[2];
	private String name;
	private Process process;
	private int applyCount;

	public Operator(OperatorDescription description) {
		this.description = description;
		this.name = description.getName();
	}

	/**
	 * Does the work of the operator: reads the input ports and delivers at the output ports.
	 */
	public abstract void doWork() throws OperatorException;

	/**
	 * Runs the operator once: checks for a stop, counts the run and calls {@link #doWork()}.
	 */
	public void execute() throws OperatorException {
		checkForStop();
		applyCount++;
		doWork();
	}

	/**
	 * Checks the meta data at the input ports against their preconditions, then applies the meta data rules.
	 */
	public void transformMetaData() {
		inputPorts.getAllPorts().forEach(InputPort::checkPreconditions);
		transformer.transformMetaData();
	}

	/**
	 * @throws ProcessStoppedException
	 * 		if the process was asked to stop
	 */
	public void checkForStop() throws ProcessStoppedException {
		if (process != null && process.shouldStop()) {
			throw new ProcessStoppedException(this);
		}
	}

	public OperatorDescription getOperatorDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the process, or {@code null} if the operator belongs to none
	 */
	public Process getProcess() {
		return process;
	}

	/**
	 * Called by the process the operator is added to.
	 */
	public void setProcess(Process process) {
		this.process = process;
	}

	/**
	 * @return how often the operator was executed
	 */
	public int getApplyCount() {
		return applyCount;
	}

	/**
	 * @param position
	 * 		0 for before, 1 for after the work
	 */
	public boolean hasBreakpoint(int position) {
		return breakpoints[position];
	}

	public void setBreakpoint(int position, boolean on) {
		breakpoints[position] = on;
	}

	public Logger getLogger() {
		return LogService.getRoot();
	}

	public InputPorts getInputPorts() {
		return inputPorts;
	}

	public OutputPorts getOutputPorts() {
		return outputPorts;
	}

	public MDTransformer getTransformer() {
		return transformer;
	}

	/**
	 * Removes objects and meta data from all ports.
	 */
	public void clearPorts() {
		inputPorts.getAllPorts().forEach(Port::clear);
		outputPorts.getAllPorts().forEach(Port::clear);
	}

	/**
	 * @return a new modifiable list of the parameters; subclasses add theirs
	 */
	@Override
	public List<ParameterType> getParameterTypes() {
		return new ArrayList<>();
	}

	@Override
	public ParameterType getParameterType(String key) {
		for (ParameterType type : getParameterTypes()) {
			if (type.getKey().equals(key)) {
				return type;
			}
		}
		return null;
	}

	@Override
	public void setParameter(String key, String value) {
		if (value == null) {
			parameters.remove(key);
		} else {
			parameters.put(key, value);
		}
	}

	/**
	 * @return whether a value was set for the key
	 */
	public boolean isParameterSet(String key) {
		return parameters.containsKey(key);
	}

	@Override
	public String getParameter(String key) throws UndefinedParameterError {
		ParameterType type = getParameterType(key);
		String value = parameters.get(key);
		if (value == null && type != null) {
			value = type.getDefaultValueAsString();
		}
		if (value == null) {
			throw new UndefinedParameterError(key, this);
		}
		return type != null ? type.transformValue(value) : value;
	}

	@Override
	public String getParameterAsString(String key) throws UndefinedParameterError {
		return getParameter(key);
	}

	/**
	 * @return the number; for a category the index of the chosen category
	 */
	@Override
	public int getParameterAsInt(String key) throws UndefinedParameterError {
		String value = getParameter(key);
		ParameterType type = getParameterType(key);
		if (type instanceof ParameterTypeCategory) {
			return ((ParameterTypeCategory) type).getIndex(value);
		}
		return Integer.parseInt(value.trim());
	}

	@Override
	public double getParameterAsDouble(String key) throws UndefinedParameterError {
		return Double.parseDouble(getParameter(key).trim());
	}

	@Override
	public boolean getParameterAsBoolean(String key) throws UndefinedParameterError {
		return Boolean.parseBoolean(getParameter(key).trim());
	}

	@Override
	public String toString() {
		return name;
	}
}
