/* Stand-in for the data science studio's API: what an input port expects of its meta data. */
package com.solrevex.operator.ports.metadata;

/**
 * An expectation of an input port towards the meta data it receives.
 */
public interface Precondition {

	/**
	 * Checks the received meta data ({@code null} if none) and adds errors to the port.
	 */
	void check(MetaData metaData);

	String getDescription();

	boolean isCompatible(MetaData input, CompatibilityLevel level);

	/**
	 * Puts the expected meta data at the port as if it had been received.
	 */
	void assumeSatisfied();

	/**
	 * @return the expected meta data, or {@code null}
	 */
	MetaData getExpectedMetaData();
}
