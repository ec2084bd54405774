/* Stand-in for the data science studio's API: base class of IO objects shown as results. */
package com.solrevex.operator;

/**
 * An {@link IOObject} with its own annotations and a text form for showing it as a result.
 */
public abstract class ResultObjectAdapter extends AbstractIOObject {

	private static final long serialVersionUID = 1L;

	private Annotations annotations = new Annotations();

	@Override
	public Annotations getAnnotations() {
		// deserialized objects may lack them
		if (annotations == null) {
			annotations = new Annotations();
		}
		return annotations;
	}

	/**
	 * @return the object as text for result views
	 */
	public String toResultString() {
		return toString();
	}
}
