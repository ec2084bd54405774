/* Stand-in for the data science studio's API: a connection delivered at operator ports. */
package com.solrevex.connection;

import com.solrevex.operator.ResultObjectAdapter;

/**
 * Carries a {@link ConnectionInformation} between operators.
 */
public class ConnectionInformationContainerIOObject extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	private final transient ConnectionInformation connectionInformation;

	public ConnectionInformationContainerIOObject(ConnectionInformation connectionInformation) {
		this.connectionInformation = connectionInformation;
	}

	public ConnectionInformation getConnectionInformation() {
		return connectionInformation;
	}

	@Override
	public String toString() {
		return "Connection " + connectionInformation.getConfiguration().getName();
	}
}
