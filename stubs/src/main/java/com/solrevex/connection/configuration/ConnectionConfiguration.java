/* Stand-in for the data science studio's API: the configuration of a connection. */
package com.solrevex.connection.configuration;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Name, type and parameters of a connection.
 */
public class ConnectionConfiguration {

	private final String name;
	private final String type;
	private final Map<String, ConfigurationParameter> keyMap = new LinkedHashMap<>();

	public ConnectionConfiguration(String name, String type, List<ConfigurationParameter> parameters) {
		this.name = name;
		this.type = type;
		parameters.forEach(p -> keyMap.put(p.getKey(), p));
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	/**
	 * @return the parameters by full key, in their order
	 */
	public Map<String, ConfigurationParameter> getKeyMap() {
		return new LinkedHashMap<>(keyMap);
	}
}
