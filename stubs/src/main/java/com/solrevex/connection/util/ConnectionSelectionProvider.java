/* Stand-in for the data science studio's API: an operator that uses a connection. */
package com.solrevex.connection.util;

/**
 * Has a {@link ConnectionInformationSelector}.
 */
public interface ConnectionSelectionProvider {

	ConnectionInformationSelector getConnectionSelector();

	void setConnectionSelector(ConnectionInformationSelector selector);
}
