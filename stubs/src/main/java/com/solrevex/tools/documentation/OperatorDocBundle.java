/* Stand-in for the data science studio's API: a resource bundle of operator documentations. */
package com.solrevex.tools.documentation;

import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

/**
 * A resource bundle whose objects are {@link OperatorDocumentation}s, looked up by operator key. Subclasses answer
 * {@link #handleGetObject(String)}; the stand-in enumerates no keys.
 */
public abstract class OperatorDocBundle extends ResourceBundle {

	/**
	 * @return the documentation of the operator
	 * @throws java.util.MissingResourceException
	 * 		if there is none
	 */
	public OperatorDocumentation getOperatorDocumentation(String operatorKey) {
		return (OperatorDocumentation) getObject(operatorKey);
	}

	@Override
	public Enumeration<String> getKeys() {
		return Collections.emptyEnumeration();
	}
}
