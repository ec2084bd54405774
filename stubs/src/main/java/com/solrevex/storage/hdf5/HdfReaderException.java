/* Stand-in for the data science studio's API: thrown when a stored table file cannot be read. */
package com.solrevex.storage.hdf5;

/**
 * Thrown when a table file is not in the expected format.
 */
public class HdfReaderException extends Exception {

	private static final long serialVersionUID = 1L;

	public HdfReaderException(String message) {
		super(message);
	}
}
