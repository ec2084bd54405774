/* Stand-in for the data science studio's API: the studio's main window. */
package com.solrevex.gui;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.WindowConstants;

/**
 * The studio's main window with a menu bar that has a Help menu.
 */
public class MainFrame extends ApplicationFrame {

	private static final long serialVersionUID = 1L;

	private final JMenu helpMenu = new JMenu("Help");

	public MainFrame() {
		super("SolreVex");
		JMenuBar menuBar = new JMenuBar();
		menuBar.add(helpMenu);
		setJMenuBar(menuBar);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setSize(1024, 768);
	}

	public JMenu getHelpMenu() {
		return helpMenu;
	}
}
