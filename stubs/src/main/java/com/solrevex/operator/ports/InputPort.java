/* Stand-in for the data science studio's API: an input port of an operator. */
package com.solrevex.operator.ports;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.operator.ports.metadata.MetaDataError;
import com.solrevex.operator.ports.metadata.Precondition;

import java.util.ArrayList;
import java.util.List;

/**
 * An input port: receives objects and meta data from the connected {@link OutputPort} and checks the meta data
 * against its {@link Precondition}s.
 */
public class InputPort extends Port {

	private OutputPort source;
	private final List<Precondition> preconditions = new ArrayList<>();
	private final List<MetaDataError> errors = new ArrayList<>();

	InputPort(Ports<InputPort> ports, String name) {
		super(ports, name);
	}

	/**
	 * @return the connected output port, or {@code null}
	 */
	public OutputPort getSource() {
		return source;
	}

	void setSource(OutputPort source) {
		this.source = source;
	}

	@Override
	public boolean isConnected() {
		return source != null;
	}

	/**
	 * Puts the object at this port.
	 */
	public void receive(IOObject object) {
		setData(object);
	}

	/**
	 * Puts the meta data at this port.
	 */
	public void receiveMD(MetaData metaData) {
		setMetaData(metaData);
	}

	public void addPrecondition(Precondition precondition) {
		preconditions.add(precondition);
	}

	public List<Precondition> getAllPreconditions() {
		return new ArrayList<>(preconditions);
	}

	/**
	 * Checks the current meta data against all preconditions, replacing the errors of an earlier check.
	 */
	public void checkPreconditions() {
		errors.clear();
		for (Precondition precondition : preconditions) {
			precondition.check(getMetaData());
		}
	}

	public void addError(MetaDataError error) {
		errors.add(error);
	}

	/**
	 * @return the errors of the last check
	 */
	public List<MetaDataError> getErrors() {
		return new ArrayList<>(errors);
	}
}
