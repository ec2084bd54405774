/* Stand-in for the data science studio's API: Swing helpers for icons and dialogs. */
package com.solrevex.gui.tools;

import com.solrevex.gui.ApplicationFrame;
import com.solrevex.tools.I18N;

import java.awt.Component;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Swing helpers. Icons are the class path resources {@code icons/<size>/<name>}; a missing icon is a blank placeholder
 * of the size named by the path's first folder. Dialog texts come from the GUI messages {@code gui.dialog.<key>.title}
 * and {@code gui.dialog.<kind>.<key>.message}.
 */
public final class SwingTools {

	private static final Map<String, ImageIcon> ICONS = new ConcurrentHashMap<>();

	private SwingTools() {
	}

	/**
	 * @return the icon, e.g. for {@code "16/delete.png"}
	 */
	public static ImageIcon createIcon(String path) {
		return createIcon(path, true);
	}

	/**
	 * @param useCache
	 * 		whether an icon loaded before may be returned
	 * @return the icon, e.g. for {@code "16/delete.png"}
	 */
	public static ImageIcon createIcon(String path, boolean useCache) {
		return useCache ? ICONS.computeIfAbsent(path, SwingTools::loadIcon) : loadIcon(path);
	}

	private static ImageIcon loadIcon(String path) {
		URL url = Thread.currentThread().getContextClassLoader() != null
				? Thread.currentThread().getContextClassLoader().getResource("icons/" + path) : null;
		if (url == null) {
			url = SwingTools.class.getResource("/icons/" + path);
		}
		if (url != null) {
			return new ImageIcon(url);
		}
		int size = 16;
		int slash = path.indexOf('/');
		if (slash > 0) {
			try {
				size = Integer.parseInt(path.substring(0, slash));
			} catch (NumberFormatException e) {
				// no size folder
			}
		}
		return new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
	}

	/**
	 * Runs the task on the event dispatch thread, later.
	 */
	public static void invokeLater(Runnable task) {
		SwingUtilities.invokeLater(task);
	}

	/**
	 * Shows a modal information dialog with the component; its title is {@code gui.dialog.<key>.title} with the
	 * arguments.
	 */
	public static void showMessageDialog(Window owner, String key, JComponent component, Object... args) {
		JOptionPane.showMessageDialog(owner, component, I18N.getGUIMessage("gui.dialog." + key + ".title", args),
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Shows a modal confirm dialog with the message {@code gui.dialog.confirm.<key>.message}.
	 *
	 * @return the {@link JOptionPane} option the user chose
	 */
	public static int showConfirmDialog(Window owner, String key, int optionType, Object... args) {
		return JOptionPane.showConfirmDialog(owner, I18N.getGUIMessage("gui.dialog.confirm." + key + ".message", args),
				I18N.getGUIMessage("gui.dialog.confirm." + key + ".title", args), optionType);
	}

	/**
	 * Shows a modal input dialog with the message {@code gui.dialog.input.<key>.message}.
	 *
	 * @return the text entered, or {@code null} if cancelled
	 */
	public static String showInputDialog(String key, String initialValue, Object... args) {
		Object value = JOptionPane.showInputDialog(ApplicationFrame.getApplicationFrame(),
				I18N.getGUIMessage("gui.dialog.input." + key + ".message", args),
				I18N.getGUIMessage("gui.dialog.input." + key + ".title", args), JOptionPane.QUESTION_MESSAGE, null,
				null, initialValue);
		return value == null ? null : value.toString();
	}

	/**
	 * Lets the user choose a file or folder.
	 *
	 * @param initialFile
	 * 		the file or folder shown first, or {@code null}
	 * @param open
	 * 		whether to open (else save)
	 * @param onlyDirectories
	 * 		whether only folders can be chosen
	 * @param extension
	 * 		the file suffix to show, or {@code null} for all files
	 * @return the chosen file, or {@code null} if cancelled
	 */
	public static File chooseFile(Component parent, File initialFile, boolean open, boolean onlyDirectories,
								  String extension) {
		JFileChooser chooser = new JFileChooser(initialFile);
		chooser.setFileSelectionMode(onlyDirectories ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
		if (extension != null && !onlyDirectories) {
			chooser.setFileFilter(new FileNameExtensionFilter("*." + extension, extension));
		}
		int result = open ? chooser.showOpenDialog(parent) : chooser.showSaveDialog(parent);
		return result == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}
}
