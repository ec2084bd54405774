package com.lanveto.ai.pel.python.bridge;

import com.lanveto.ai.pel.distribution.DistributionCapability;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Enum to define data exchange modes.
 */
public enum DataExchangeMode {

	/**
	 * Data is exchanged over the network.
	 */
	NETWORK(DistributionCapability.PACKAGE_AITOOLS_SDK);

	private final Set<DistributionCapability> capabilities;

	/**
	 * Creates a new enum where the {@link DistributionCapability}s are required for the specific
	 * data exchange mode to work.
	 *
	 * @param requiredCapabilities
	 * 		the required capabilities
	 */
	DataExchangeMode(DistributionCapability... requiredCapabilities) {
		// Duplicate capabilities collapse into one entry. A constant declared without arguments
		// gets an empty set, never null.
		this.capabilities =
				// unmodifiable, so the required capabilities cannot be changed
				Collections.unmodifiableSet(new HashSet<>(Arrays.asList(requiredCapabilities)));
	}

	/**
	 * {@return the required capabilities to use this {@link DataExchangeMode}}. Never null, but an
	 * empty set if there are no requirements.
	 */
	public Set<DistributionCapability> getRequiredCapabilities() {
		return capabilities;
	}

	/**
	 * The JSON form is the lower-cased constant name, for example "network".
	 */
	@JsonValue
	public String toLowerCase() {
		return name().toLowerCase();
	}
}
