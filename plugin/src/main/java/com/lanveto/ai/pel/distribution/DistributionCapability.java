package com.lanveto.ai.pel.distribution;

/**
 * Enum with Python distribution capabilities
 */
public enum DistributionCapability {

	/** Python distribution provides the AI Tools SDK package */
	PACKAGE_AITOOLS_SDK,
	/** Python distribution provides the RM AI runtime package */
	PACKAGE_RM_AI_RUNTIME
}
