/* Stand-in for the data science studio's API: a problem found while checking a process before it runs. */
package com.solrevex.operator;

import com.solrevex.operator.ports.PortOwner;

/**
 * A problem in the setup of a process, e.g. missing or wrong input meta data.
 */
public interface ProcessSetupError {

	/**
	 * How bad a setup problem is.
	 */
	enum Severity {
		INFORMATION, WARNING, ERROR
	}

	String getMessage();

	Severity getSeverity();

	/**
	 * @return the owner of the concerned ports
	 */
	PortOwner getOwner();
}
