/* Stand-in for the data science studio's API: symbols used in HTML texts. */
package com.solrevex.gui.tools;

/**
 * Symbols for HTML texts; the stand-in shows them as Unicode characters.
 */
public enum Ionicon {

	CHECKMARK_CIRCLED("&#10004;"),
	ALERT_CIRCLED("&#9888;");

	private final String entity;

	Ionicon(String entity) {
		this.entity = entity;
	}

	/**
	 * @return the symbol as HTML
	 */
	public String getHtml() {
		return "<span>" + entity + "</span>";
	}
}
