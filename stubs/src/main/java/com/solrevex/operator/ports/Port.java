/* Stand-in for the data science studio's API: a port of an operator. */
package com.solrevex.operator.ports;

import com.solrevex.gui.renderer.RendererService;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.PortUserError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.MetaData;

/**
 * A named port of an operator holding the IO object and the meta data that arrived or were delivered there.
 */
public abstract class Port {

	private final Ports<? extends Port> ports;
	private final String name;
	private IOObject data;
	private MetaData metaData;

	Port(Ports<? extends Port> ports, String name) {
		this.ports = ports;
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the ports this port belongs to
	 */
	public Ports<? extends Port> getPorts() {
		return ports;
	}

	/**
	 * @return whether the port is connected to a port of another operator
	 */
	public abstract boolean isConnected();

	/**
	 * @return the object at the port as it is, or {@code null}
	 */
	public IOObject getRawData() {
		return data;
	}

	/**
	 * @return the object at the port
	 * @throws UserError
	 * 		"149" if there is none, "150" if it is not of the desired class
	 */
	public <T extends IOObject> T getData(Class<T> desiredClass) throws UserError {
		if (data == null) {
			throw new PortUserError(this, "149", getName());
		}
		if (!desiredClass.isInstance(data)) {
			throw new PortUserError(this, "150", RendererService.getName(data.getClass()), getName());
		}
		return desiredClass.cast(data);
	}

	/**
	 * @return the object at the port, or {@code null} if there is none
	 * @throws UserError
	 * 		"150" if it is not of the desired class
	 */
	public <T extends IOObject> T getDataOrNull(Class<T> desiredClass) throws UserError {
		return data == null ? null : getData(desiredClass);
	}

	/**
	 * @return the object at the port if it is of the desired class, else {@code null}
	 */
	public <T extends IOObject> T getDataAsOrNull(Class<T> desiredClass) {
		return desiredClass.isInstance(data) ? desiredClass.cast(data) : null;
	}

	/**
	 * @return the meta data at the port, or {@code null}
	 */
	public MetaData getMetaData() {
		return metaData;
	}

	/**
	 * Removes object and meta data.
	 */
	public void clear() {
		data = null;
		metaData = null;
	}

	void setData(IOObject data) {
		this.data = data;
	}

	void setMetaData(MetaData metaData) {
		this.metaData = metaData;
	}

	@Override
	public String toString() {
		return ports.getOwner().getOperator().getName() + "." + name;
	}
}
