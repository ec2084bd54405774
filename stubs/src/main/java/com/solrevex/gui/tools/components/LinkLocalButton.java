/* Stand-in for the data science studio's API: a button that looks like a link. */
package com.solrevex.gui.tools.components;

import java.awt.Cursor;

import javax.swing.Action;
import javax.swing.JButton;

/**
 * A button drawn as a link that performs a local action.
 */
public class LinkLocalButton extends JButton {

	private static final long serialVersionUID = 1L;

	public LinkLocalButton(Action action) {
		super(action);
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}
}
