/* Stand-in for the data science studio's API: the input or output ports of an operator. */
package com.solrevex.operator.ports;

import java.util.ArrayList;
import java.util.List;

/**
 * The ports of one side of an operator, in creation order.
 *
 * @param <T>
 * 		the port type
 */
public abstract class Ports<T extends Port> {

	private final PortOwner owner;
	private final List<T> ports = new ArrayList<>();

	Ports(PortOwner owner) {
		this.owner = owner;
	}

	/**
	 * Creates and adds a port.
	 *
	 * @throws IllegalArgumentException
	 * 		if a port with the name exists
	 */
	public T createPort(String name) {
		if (getPortByName(name) != null) {
			throw new IllegalArgumentException("Port name already used: " + name);
		}
		T port = newPort(name);
		ports.add(port);
		return port;
	}

	abstract T newPort(String name);

	/**
	 * @return the port with the name, or {@code null}
	 */
	public T getPortByName(String name) {
		return ports.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
	}

	public List<T> getAllPorts() {
		return new ArrayList<>(ports);
	}

	public PortOwner getOwner() {
		return owner;
	}
}
