/* Stand-in for the data science studio's API: actions whose texts and icons come from the GUI bundles. */
package com.solrevex.gui.tools;

import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.awt.event.ActionEvent;
import java.util.logging.Level;

import javax.swing.AbstractAction;

/**
 * An action whose name, tooltip, mnemonic and icon come from the GUI messages {@code gui.action.<key>.label},
 * {@code .tip}, {@code .mne} and {@code .icon} (an icon name loaded in size 16 for small, else 24, by
 * {@link SwingTools#createIcon(String)}); arguments are put into label and tip.
 */
public abstract class ResourceAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private final String key;

	public ResourceAction(String key, Object... args) {
		this(false, key, args);
	}

	public ResourceAction(boolean smallIcon, String key, Object... args) {
		this.key = key;
		String prefix = "gui.action." + key;
		putValue(NAME, I18N.getGUIMessage(prefix + ".label", args));
		putValue(ACTION_COMMAND_KEY, key);
		String tip = I18N.getGUIMessageOrNull(prefix + ".tip", args);
		if (tip != null) {
			putValue(SHORT_DESCRIPTION, tip);
		}
		String mnemonic = I18N.getGUIMessageOrNull(prefix + ".mne");
		if (mnemonic != null && !mnemonic.isEmpty()) {
			putValue(MNEMONIC_KEY, (int) Character.toUpperCase(mnemonic.charAt(0)));
		}
		String icon = I18N.getGUIMessageOrNull(prefix + ".icon");
		if (icon != null && !icon.isEmpty()) {
			putValue(SMALL_ICON, SwingTools.createIcon("16/" + icon));
			putValue(LARGE_ICON_KEY, SwingTools.createIcon((smallIcon ? "16/" : "24/") + icon));
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		LogService.getRoot().log(Level.FINE, () -> "Action " + key);
		loggedActionPerformed(e);
	}

	/**
	 * Performs the action.
	 */
	protected abstract void loggedActionPerformed(ActionEvent e);
}
