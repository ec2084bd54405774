/* Stand-in for the data science studio's API: selects the connection an operator uses. */
package com.solrevex.connection.util;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.PortUserError;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.InputMissingMetaDataError;
import com.solrevex.operator.ports.metadata.MDTransformationRule;

/**
 * Gives an operator an input port and an output port named {@value #PORT_NAME}: the connection arrives at the input
 * port as {@link ConnectionInformationContainerIOObject} and is passed through to the output port.
 */
public class ConnectionInformationSelector {

	/** the name of the connection ports */
	public static final String PORT_NAME = "connection";

	private final Operator operator;
	private final String connectionType;
	private final InputPort input;
	private final OutputPort output;

	/**
	 * Creates the connection ports of the operator.
	 *
	 * @param connectionType
	 * 		the type of connection expected
	 */
	public ConnectionInformationSelector(Operator operator, String connectionType) {
		this.operator = operator;
		this.connectionType = connectionType;
		this.input = operator.getInputPorts().createPort(PORT_NAME);
		this.output = operator.getOutputPorts().createPort(PORT_NAME);
	}

	/**
	 * @return whether the connection must be given
	 */
	protected boolean portMandatory() {
		return true;
	}

	public String getConnectionType() {
		return connectionType;
	}

	public InputPort getInput() {
		return input;
	}

	public OutputPort getOutput() {
		return output;
	}

	/**
	 * Adds the rule passing the meta data of the input port on to the output port.
	 */
	public void makeDefaultPortTransformation() {
		operator.getTransformer().addRule(() -> output.deliverMD(input.getMetaData()));
	}

	/**
	 * @return a rule adding an error to the connection input port if the connection is mandatory and no meta data
	 * arrived there
	 */
	public static MDTransformationRule makeConnectionCheckTransformation(ConnectionSelectionProvider provider) {
		return () -> {
			ConnectionInformationSelector selector = provider.getConnectionSelector();
			if (selector != null && selector.portMandatory() && selector.input.getMetaData() == null) {
				selector.input.addError(new InputMissingMetaDataError(selector.input,
						ConnectionInformationContainerIOObject.class, null));
			}
		};
	}

	/**
	 * @return the connection at the input port
	 * @throws UserError
	 * 		"149" if there is none, "150" if something else is there, "connection_type_mismatch" (expected type, given
	 * 		type) if it has another type
	 */
	public ConnectionInformation getConnection() throws UserError {
		ConnectionInformationContainerIOObject container = input.getDataOrNull(ConnectionInformationContainerIOObject.class);
		if (container == null) {
			throw new PortUserError(input, "149", input.getName());
		}
		ConnectionInformation connection = container.getConnectionInformation();
		String type = connection.getConfiguration().getType();
		if (connectionType != null && !connectionType.equals(type)) {
			throw new UserError(operator, "connection_type_mismatch", connectionType, type);
		}
		return connection;
	}

	/**
	 * Delivers what arrived at the input port at the output port.
	 */
	public void passDataThrough() {
		output.deliver(input.getRawData());
	}
}
