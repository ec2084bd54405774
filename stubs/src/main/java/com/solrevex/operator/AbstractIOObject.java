/* Stand-in for the data science studio's API: base class of IO objects. */
package com.solrevex.operator;

/**
 * Base class of {@link IOObject}s; subclasses provide the annotations.
 */
public abstract class AbstractIOObject implements IOObject {

	private static final long serialVersionUID = 1L;
}
