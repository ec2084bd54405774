/* Stand-in for the data science studio's API: fonts. */
package com.solrevex.tools;

import java.awt.Font;

/**
 * Font helpers.
 */
public final class FontTools {

	private FontTools() {
	}

	/**
	 * @return the font with the given name, style and size; AWT falls back to its default font if the name is unknown
	 */
	public static Font getFont(String name, int style, int size) {
		return new Font(name, style, size);
	}
}
