/* Stand-in for the data science studio's API: one parameter of a connection. */
package com.solrevex.connection.configuration;

/**
 * A parameter of a connection: its full key ({@code <group>.<name>}), its value and whether the value is secret and
 * kept encrypted.
 */
public class ConfigurationParameter {

	private final String key;
	private final String value;
	private final boolean encrypted;

	public ConfigurationParameter(String key, String value, boolean encrypted) {
		this.key = key;
		this.value = value;
		this.encrypted = encrypted;
	}

	public String getKey() {
		return key;
	}

	/**
	 * @return the value, may be {@code null}
	 */
	public String getValue() {
		return value;
	}

	public boolean isEncrypted() {
		return encrypted;
	}
}
