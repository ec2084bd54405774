/* Stand-in for the data science studio's API: a file delivered at operator ports. */
package com.solrevex.operator.nio.file;

import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ResultObjectAdapter;

import java.io.InputStream;

/**
 * The content of a file as an IO object.
 */
public abstract class FileObject extends ResultObjectAdapter {

	private static final long serialVersionUID = 1L;

	/**
	 * @return a new stream over the content; the caller closes it
	 * @throws OperatorException
	 * 		if the content cannot be read
	 */
	public abstract InputStream openStream() throws OperatorException;

	/**
	 * @return the size of the content in bytes
	 */
	public abstract long getLength() throws OperatorException;
}
