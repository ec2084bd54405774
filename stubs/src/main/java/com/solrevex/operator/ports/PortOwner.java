/* Stand-in for the data science studio's API: the owner of a set of ports. */
package com.solrevex.operator.ports;

import com.solrevex.operator.Operator;

/**
 * Owns ports; gives the operator they belong to.
 */
@FunctionalInterface
public interface PortOwner {

	Operator getOperator();
}
