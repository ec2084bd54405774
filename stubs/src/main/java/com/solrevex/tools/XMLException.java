/* Stand-in for the data science studio's API: XML reading errors. */
package com.solrevex.tools;

/**
 * Thrown if an XML document does not have the expected content.
 */
public class XMLException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMLException(String message) {
		super(message);
	}
}
