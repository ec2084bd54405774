/* Stand-in for the data science studio's API: a connection as used by operators. */
package com.solrevex.connection;

import com.solrevex.connection.configuration.ConnectionConfiguration;

/**
 * A connection: its configuration.
 */
public class ConnectionInformation {

	private final ConnectionConfiguration configuration;

	public ConnectionInformation(ConnectionConfiguration configuration) {
		this.configuration = configuration;
	}

	public ConnectionConfiguration getConfiguration() {
		return configuration;
	}
}
