package com.lanveto.ai.pel.distribution;

import java.util.Objects;

/**
 * A Python distribution as named by the {@code environment} field of an extension, i.e. {@code "env"} or
 * {@code "env:version"}. Two distributions are equal if key and version are equal, so instances can be used as map
 * keys.
 */
public final class PythonDistribution {

	private final String key;
	private final String version;

	/**
	 * @param key     the distribution key, e.g. the environment name
	 * @param version the version, may be {@code null}
	 */
	public PythonDistribution(String key, String version) {
		this.key = Objects.requireNonNull(key, "key");
		this.version = version;
	}

	public String getKey() {
		return key;
	}

	/**
	 * @return the version or {@code null} if none was given
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * The name of the distribution as used for its environment (folder name and conda environment name), e.g.
	 * {@code "env"} or {@code "env-1.0"}.
	 */
	public String toDistributionString() {
		return version == null || version.isEmpty() ? key : key + "-" + version;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof PythonDistribution)) {
			return false;
		}
		PythonDistribution other = (PythonDistribution) o;
		return key.equals(other.key) && Objects.equals(version, other.version);
	}

	@Override
	public int hashCode() {
		return Objects.hash(key, version);
	}

	@Override
	public String toString() {
		return toDistributionString();
	}
}
