/* Stand-in for the data science studio's API: the studio's colours. */
package com.solrevex.gui.look;

import java.awt.Color;

/**
 * Colours of the studio's look.
 */
public final class Colors {

	public static final Color TEXT_FOREGROUND = new Color(51, 51, 51);
	public static final Color PASTEL_ERROR_LIGHT = new Color(255, 204, 204);
	public static final Color SOLREVEX_X_ORANGE = new Color(255, 170, 80);
	public static final Color SOLREVEX_X_TEAL = new Color(80, 190, 180);

	private Colors() {
	}
}
