package com.lanveto.ai.pel.distribution;

/**
 * Enumerates modes how Python distributions can be set up and thus used.
 */
public enum PythonDistributionMode {
	/** The Python distribution is handled by Miniforge. */
	MINIFORGE,
	/** The Python distribution is extracted from an archive or found on the local disk. */
	LOCAL,
	/** The Python distribution is provided by the cloud environment. */
	CLOUD
}
