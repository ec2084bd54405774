/* Stand-in for the data science studio's API: the error of an operator. */
package com.solrevex.operator;

import com.solrevex.tools.I18N;

/**
 * An error while an operator works.
 */
public class OperatorException extends Exception {

	private static final long serialVersionUID = 1L;

	public OperatorException(String message) {
		super(message);
	}

	public OperatorException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Looks up the user error text {@code error.<identifier>.<key>} (e.g. key {@code name}, {@code short} or
	 * {@code long}) and puts in the arguments.
	 *
	 * @return the text, or the default text if there is none
	 */
	public static String getErrorMessage(String identifier, String key, String defaultText, Object... arguments) {
		String text = I18N.getUserErrorMessageOrNull("error." + identifier + "." + key, arguments);
		return text != null ? text : defaultText;
	}
}
