/* Stand-in for the data science studio's API: an operator could not be created or registered. */
package com.solrevex.operator;

/**
 * Thrown when an operator cannot be instantiated from its description or its description cannot be registered.
 */
public class OperatorCreationException extends Exception {

	private static final long serialVersionUID = 1L;

	/** the operator class cannot be instantiated, or its constructor failed */
	public static final int INSTANTIATION_ERROR = 0;
	/** the operator class has no public constructor taking an {@link OperatorDescription} */
	public static final int NO_CONSTRUCTOR_ERROR = 1;
	/** no description is registered for the key */
	public static final int NO_DESCRIPTION_ERROR = 2;
	/** another description is registered under the key */
	public static final int DUPLICATE_KEY_ERROR = 3;

	private final int code;
	private final String operatorKey;

	public OperatorCreationException(int code, String operatorKey, Throwable cause) {
		super(createMessage(code, operatorKey, cause), cause);
		this.code = code;
		this.operatorKey = operatorKey;
	}

	public int getCode() {
		return code;
	}

	public String getOperatorKey() {
		return operatorKey;
	}

	private static String createMessage(int code, String key, Throwable cause) {
		String reason = switch (code) {
			case NO_CONSTRUCTOR_ERROR -> "no public constructor taking an OperatorDescription";
			case NO_DESCRIPTION_ERROR -> "no operator registered under this key";
			case DUPLICATE_KEY_ERROR -> "another operator is registered under this key";
			default -> "instantiation failed";
		};
		return "Cannot create operator '" + key + "': " + reason + (cause != null ? " (" + cause + ")" : "");
	}
}
