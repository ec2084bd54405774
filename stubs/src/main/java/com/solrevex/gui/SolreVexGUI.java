/* Stand-in for the data science studio's API: the studio's user interface. */
package com.solrevex.gui;

/**
 * The studio's user interface; its main window is created on first use.
 */
public final class SolreVexGUI {

	private static MainFrame mainFrame;

	private SolreVexGUI() {
	}

	/**
	 * @return the main window (created, not shown, on the first call)
	 */
	public static synchronized MainFrame getMainFrame() {
		if (mainFrame == null) {
			mainFrame = new MainFrame();
		}
		return mainFrame;
	}
}
