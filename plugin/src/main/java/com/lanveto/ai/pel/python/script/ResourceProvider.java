package com.lanveto.ai.pel.python.script;

/**
 * Resource provider supplying elements of type <tt>T</tt>.
 * Must be closed with a try-with-resources pattern.
 */
public interface ResourceProvider<T, E extends Exception> extends AutoCloseable {

	/**
	 * Checks if there is another resource available.
	 *
	 * @return true if there is another resource available, false if no more resource left
	 */
	boolean hasNext () throws E;

	/**
	 * Returns the next resource.
	 *
	 * @return the next resource
	 * @throws E if the resource cannot be provided
	 * @throws java.util.NoSuchElementException if there is no more resource left
	 */
	T next () throws E;

	/**
	 * Narrows close to throw only E, so try-with-resources callers need not handle a general
	 * Exception.
	 */
	@Override
	void close() throws E;

}
