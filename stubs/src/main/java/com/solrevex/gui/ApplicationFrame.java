/* Stand-in for the data science studio's API: the studio's application window. */
package com.solrevex.gui;

import javax.swing.JFrame;

/**
 * The studio's application window; the last one created is the owner of the studio's dialogs.
 */
public class ApplicationFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	private static volatile ApplicationFrame applicationFrame;

	public ApplicationFrame(String title) {
		super(title);
		applicationFrame = this;
	}

	/**
	 * @return the application window, or {@code null} if none was created
	 */
	public static ApplicationFrame getApplicationFrame() {
		return applicationFrame;
	}
}
