/* Stand-in for the data science studio's API: an error caused by the user's setup or data. */
package com.solrevex.operator;

import java.util.Arrays;

/**
 * An error with an id and arguments. Its message is the user error text {@code error.<id>.short} (else
 * {@code error.<id>.name}) with the arguments put in; without a text, it is the id followed by the arguments.
 */
public class UserError extends OperatorException {

	private static final long serialVersionUID = 1L;

	private final String errorId;
	private final Object[] arguments;
	private transient Operator operator;

	public UserError(Operator operator, String errorId, Object... arguments) {
		this(operator, null, errorId, arguments);
	}

	public UserError(Operator operator, Throwable cause, String errorId, Object... arguments) {
		super(createMessage(errorId, arguments), cause);
		this.operator = operator;
		this.errorId = errorId;
		this.arguments = arguments == null ? new Object[0] : arguments;
	}

	/**
	 * @return the error id, e.g. {@code pel.operator.load_file}
	 */
	public String getErrorIdentifier() {
		return errorId;
	}

	/**
	 * @return the arguments of the message
	 */
	public Object[] getArguments() {
		return arguments;
	}

	/**
	 * @return the operator that failed, may be {@code null}
	 */
	public Operator getOperator() {
		return operator;
	}

	public void setOperator(Operator operator) {
		this.operator = operator;
	}

	private static String createMessage(String errorId, Object[] arguments) {
		Object[] args = arguments == null ? new Object[0] : arguments;
		String text = getErrorMessage(errorId, "short", null, args);
		if (text == null) {
			text = getErrorMessage(errorId, "name", null, args);
		}
		if (text == null) {
			text = args.length == 0 ? errorId : errorId + " " + Arrays.deepToString(args);
		}
		return text;
	}
}
