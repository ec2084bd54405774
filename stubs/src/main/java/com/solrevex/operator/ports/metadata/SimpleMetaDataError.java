/* Stand-in for the data science studio's API: a meta data error with a text from the error bundle. */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.Port;
import com.solrevex.operator.ports.PortOwner;
import com.solrevex.tools.I18N;

import java.util.Arrays;

/**
 * A meta data error whose message is the error text {@code metadata.error.<key>} with the arguments put in; without a
 * text, it is the key followed by the arguments.
 */
public class SimpleMetaDataError implements MetaDataError {

	private final Severity severity;
	private final Port port;
	private final String key;
	private final Object[] arguments;

	public SimpleMetaDataError(Severity severity, Port port, String key, Object... arguments) {
		this.severity = severity;
		this.port = port;
		this.key = key;
		this.arguments = arguments == null ? new Object[0] : arguments;
	}

	@Override
	public String getMessage() {
		String bundleKey = "metadata.error." + key;
		String text = I18N.getErrorMessage(bundleKey, arguments);
		if (bundleKey.equals(text)) {
			return arguments.length == 0 ? key : key + " " + Arrays.deepToString(arguments);
		}
		return text;
	}

	@Override
	public Severity getSeverity() {
		return severity;
	}

	@Override
	public Port getPort() {
		return port;
	}

	@Override
	public PortOwner getOwner() {
		return port == null ? null : port.getPorts().getOwner();
	}

	/**
	 * @return the key of the text
	 */
	public String getKey() {
		return key;
	}

	@Override
	public String toString() {
		return severity + ": " + getMessage();
	}
}
