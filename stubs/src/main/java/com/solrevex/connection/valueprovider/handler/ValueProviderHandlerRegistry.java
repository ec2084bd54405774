/* Stand-in for the data science studio's API: fills in the values of connection parameters. */
package com.solrevex.connection.valueprovider.handler;

import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.operator.Operator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Gives the values of a connection's parameters. The stand-in's parameters hold their values directly, so nothing
 * is looked up elsewhere.
 */
public final class ValueProviderHandlerRegistry {

	private static final ValueProviderHandlerRegistry INSTANCE = new ValueProviderHandlerRegistry();

	private ValueProviderHandlerRegistry() {
	}

	public static ValueProviderHandlerRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * @param operator
	 * 		the operator using the connection
	 * @param onlyInjected
	 * 		whether only values filled in by value providers are wanted; the stand-in has none, so it then gives an
	 * 		empty map
	 * @return the values by full parameter key, in parameter order; values may be {@code null}
	 */
	public Map<String, String> injectValues(ConnectionInformation connection, Operator operator, boolean onlyInjected) {
		Map<String, String> values = new LinkedHashMap<>();
		if (!onlyInjected) {
			for (ConfigurationParameter parameter : connection.getConfiguration().getKeyMap().values()) {
				values.put(parameter.getKey(), parameter.getValue());
			}
		}
		return values;
	}
}
