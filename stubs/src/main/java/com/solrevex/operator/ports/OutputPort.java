/* Stand-in for the data science studio's API: an output port of an operator. */
package com.solrevex.operator.ports;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.ports.metadata.MetaData;

/**
 * An output port: what is delivered here is passed on to the connected {@link InputPort}.
 */
public class OutputPort extends Port {

	private InputPort destination;

	OutputPort(Ports<OutputPort> ports, String name) {
		super(ports, name);
	}

	/**
	 * Connects this port to the input port, replacing earlier connections of both ports.
	 */
	public void connectTo(InputPort inputPort) {
		disconnect();
		if (inputPort.getSource() != null) {
			inputPort.getSource().disconnect();
		}
		destination = inputPort;
		inputPort.setSource(this);
	}

	public void disconnect() {
		if (destination != null) {
			destination.setSource(null);
			destination = null;
		}
	}

	/**
	 * @return the connected input port, or {@code null}
	 */
	public InputPort getOpposite() {
		return destination;
	}

	@Override
	public boolean isConnected() {
		return destination != null;
	}

	/**
	 * Puts the object at this port and passes it on to the connected input port; {@code null} removes the object.
	 */
	public void deliver(IOObject object) {
		setData(object);
		if (destination != null) {
			destination.receive(object);
		}
	}

	/**
	 * Puts the meta data at this port and passes it on to the connected input port.
	 */
	public void deliverMD(MetaData metaData) {
		setMetaData(metaData);
		if (destination != null) {
			destination.receiveMD(metaData);
		}
	}
}
