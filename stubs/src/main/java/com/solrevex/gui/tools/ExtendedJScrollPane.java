/* Stand-in for the data science studio's API: the studio's scroll pane. */
package com.solrevex.gui.tools;

import java.awt.Component;

import javax.swing.JScrollPane;

/**
 * A scroll pane that scrolls by a usable step per wheel notch.
 */
public class ExtendedJScrollPane extends JScrollPane {

	private static final long serialVersionUID = 1L;

	private static final int SCROLL_UNIT = 16;

	public ExtendedJScrollPane(Component view) {
		super(view);
		getVerticalScrollBar().setUnitIncrement(SCROLL_UNIT);
		getHorizontalScrollBar().setUnitIncrement(SCROLL_UNIT);
	}
}
