/* Stand-in for the data science studio's API: an object passed between operators. */
package com.solrevex.operator;

import java.io.Serializable;

/**
 * An object delivered at operator ports.
 */
public interface IOObject extends Serializable {

	/**
	 * @return the annotations of the object, never {@code null}
	 */
	Annotations getAnnotations();
}
