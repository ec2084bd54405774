/* Stand-in for the data science studio's API: repository errors. */
package com.solrevex.repository;

/**
 * Thrown if the repository cannot store or load an entry.
 */
public class RepositoryException extends Exception {

	private static final long serialVersionUID = 1L;

	public RepositoryException(String message) {
		super(message);
	}

	public RepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
