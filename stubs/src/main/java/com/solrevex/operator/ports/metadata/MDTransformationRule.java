/* Stand-in for the data science studio's API: one step of an operator's meta data transformation. */
package com.solrevex.operator.ports.metadata;

/**
 * Computes meta data of an operator, e.g. delivers the meta data of an output port.
 */
@FunctionalInterface
public interface MDTransformationRule {

	void transformMD();
}
