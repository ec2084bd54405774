/* Stand-in for the data science studio's API: something that holds parameter values. */
package com.solrevex.parameter;

import java.util.List;

/**
 * Holds values for the {@link ParameterType}s it declares; a value that was not set is the type's default.
 */
public interface ParameterHandler {

	List<ParameterType> getParameterTypes();

	/**
	 * @return the type with the key, or {@code null}
	 */
	ParameterType getParameterType(String key);

	/**
	 * Sets the value as text; {@code null} removes it.
	 */
	void setParameter(String key, String value);

	/**
	 * @return the set value, else the default as text
	 * @throws UndefinedParameterError
	 * 		if there is neither
	 */
	String getParameter(String key) throws UndefinedParameterError;

	String getParameterAsString(String key) throws UndefinedParameterError;

	int getParameterAsInt(String key) throws UndefinedParameterError;

	double getParameterAsDouble(String key) throws UndefinedParameterError;

	boolean getParameterAsBoolean(String key) throws UndefinedParameterError;
}
