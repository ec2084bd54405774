/* Stand-in for the data science studio's API: languages of text parameters. */
package com.solrevex.parameter;

/**
 * The language of a text parameter.
 */
public enum TextType {
	PLAIN, JSON, XML, HTML, SQL, PYTHON
}
