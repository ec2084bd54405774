/* Stand-in for the data science studio's API: how strictly meta data are compared. */
package com.solrevex.operator.ports.metadata;

/**
 * How strictly meta data are compared; the stand-in's checks are the same for both.
 */
public enum CompatibilityLevel {
	PRE_VERSION_5, VERSION_5
}
