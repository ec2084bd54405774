/* Stand-in for the data science studio's API: dialogs with a row of buttons. */
package com.solrevex.gui.tools.dialogs;

import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.tools.I18N;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A dialog with the title {@code gui.dialog.<key>.title}, an optional message {@code gui.dialog.<key>.message} above
 * its content, and a row of buttons below it.
 */
public class ButtonDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final String key;
	private final Object[] arguments;

	public ButtonDialog(Window owner, String key, ModalityType modalityType, Object... arguments) {
		super(owner, I18N.getGUIMessage("gui.dialog." + key + ".title", arguments), modalityType);
		this.key = key;
		this.arguments = arguments;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	}

	/**
	 * Lays out the dialog with the main component and the buttons, sized by the size number (0 smallest).
	 */
	protected void layoutDefault(JComponent mainComponent, int size, AbstractButton... buttons) {
		JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		String message = I18N.getGUIMessageOrNull("gui.dialog." + key + ".message", arguments);
		if (message != null) {
			panel.add(new JLabel(message), BorderLayout.NORTH);
		}
		panel.add(mainComponent, BorderLayout.CENTER);
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		for (AbstractButton button : buttons) {
			buttonPanel.add(button);
		}
		panel.add(buttonPanel, BorderLayout.SOUTH);
		setContentPane(panel);
		pack();
		Dimension preferred = new Dimension(400 + 60 * size, 250 + 45 * size);
		setSize(Math.max(getWidth(), preferred.width), Math.max(getHeight(), preferred.height));
		setLocationRelativeTo(getOwner());
	}

	/**
	 * @return a button that closes the dialog
	 */
	protected JButton makeCloseButton() {
		return new JButton(new ResourceAction("close") {

			private static final long serialVersionUID = 1L;

			@Override
			protected void loggedActionPerformed(ActionEvent e) {
				dispose();
			}
		});
	}
}
