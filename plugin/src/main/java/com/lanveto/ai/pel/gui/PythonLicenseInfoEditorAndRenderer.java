/*
 * Shows a table cell's license name and, when a name is present, a button that opens the
 * extension's license text in a dialog; one instance acts as both the renderer and the editor for
 * that cell. The editor role is what lets the button be clicked, since a rendered component only
 * paints. Both getter methods write the cell's LicenseInfo into the shared licInfo field, and the
 * button action and getCellEditorValue read it back. Clicking the button reads the LICENSE entry
 * from the extension's source archive through getLicenseAsString, then ends editing.
 */
package com.lanveto.ai.pel.gui;

import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class PythonLicenseInfoEditorAndRenderer extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {

	/**
	 * Used only to pick up the table's background for the current selection and focus state. It is
	 * also returned unchanged for null cell values.
	 */
	private final DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer();
	private final JPanel panel;
	private final JLabel licLabel;
	private final JButton showLicenseButton;
	/**
	 * Holds the value from the most recent render or edit call. The button action reads it when
	 * clicked.
	 */
	private LicenseInfo licInfo;


	public PythonLicenseInfoEditorAndRenderer(final Window owner) {
		panel = new JPanel(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		licLabel = new JLabel();
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(5, 5, 5, 5);
		panel.add(licLabel, gbc);

		// Starts hidden and is shown per cell only when a license name exists.
		this.showLicenseButton = new JButton(createAction(owner));
		this.showLicenseButton.putClientProperty("button_highlight_white", true);
		this.showLicenseButton.setOpaque(false);
		this.showLicenseButton.setFocusPainted(false);
		this.showLicenseButton.setVisible(false);
		gbc.gridy++;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(0, 5, 5, 5);
		panel.add(showLicenseButton, gbc);
	}

	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
												   final boolean hasFocus, final int row, final int column) {
		// The panel takes this component's background so that selected and unselected rows stay
		// visually consistent.
		final Component comp = defaultRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		if (value == null) {
			return comp;
		}

		this.licInfo = (LicenseInfo) value;
		this.panel.setBackground(comp.getBackground());

		final String licenseName = licInfo.getLicenseName();
		// A null license name hides the button and shows "-". The tooltip is then set to null,
		// which removes it.
		this.showLicenseButton.setVisible(licenseName != null);
		this.licLabel.setText(licenseName != null ? licenseName : "-");
		this.licLabel.setToolTipText(licenseName);
		return this.panel;
	}

	@Override
	public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected, final int row, final int column) {
		// Passes isSelected as true and hasFocus as false, so the cell being edited is painted
		// with the selected background.
		final Component comp = defaultRenderer.getTableCellRendererComponent(table, value, true, false, row, column);
		if (value == null) {
			return comp;
		}

		this.licInfo = (LicenseInfo) value;
		this.panel.setBackground(comp.getBackground());

		final String licenseName = licInfo.getLicenseName();
		this.showLicenseButton.setVisible(licenseName != null);
		this.licLabel.setText(licenseName != null ? licenseName : "-");
		this.licLabel.setToolTipText(licenseName);
		return this.panel;
	}

	@Override
	public Object getCellEditorValue() {
		// Editing never changes the value, so the same LicenseInfo goes back to the table.
		return this.licInfo;
	}

	private ResourceAction createAction(final Window owner) {
		return new ResourceAction(true, "python_extensions.column.license.show_license") {
			@Override
			public void loggedActionPerformed(final ActionEvent e) {
				// Treats the extension's source path as a zip archive and loads its top-level
				// "LICENSE" entry.
				final JTextArea licArea = new JTextArea(getLicenseAsString(licInfo.getPyExt().getSource(), "LICENSE"));
				licArea.setEditable(false);
				licArea.setLineWrap(true);
				final JScrollPane sp = new ExtendedJScrollPane(licArea);
				sp.setBorder(null);
				sp.setPreferredSize(new Dimension(500, 700));
				SwingTools.showMessageDialog(owner, "python_extensions.column.license.show_license", sp, licInfo.getPyExt().getName(), licInfo.getLicenseName());
				// Ends the edit once the dialog call returns, so the cell goes back to being
				// painted by the renderer.
				stopCellEditing();
			}
		};
	}

	/**
	 * Never throws. A missing entry yields a localized "missing" message, and any failure (for
	 * example, a path that is not a zip) is logged as a warning and yields a localized error
	 * message that includes the exception text. Entry bytes are decoded with the platform default
	 * charset.
	 */
	static String getLicenseAsString(final Path zipPath, final String entryName) {
		String licString;
		try (ZipFile zipFile = new ZipFile(zipPath.toFile())) {
			final ZipEntry licEntry = zipFile.getEntry(entryName);
			if (licEntry != null) {
				licString = new String(zipFile.getInputStream(licEntry).readAllBytes());
			} else {
				licString = I18N.getGUIMessage("gui.dialog.python_extensions.column.license.show_license.missing", entryName);
			}
		} catch (final Exception e) {
			LogService.getRoot().log(Level.WARNING, e, () -> String.format("Failed to load %s license", entryName));
			licString = I18N.getGUIMessage("gui.dialog.python_extensions.column.license.show_license.error", entryName, e.getMessage());
		}
		return licString;
	}

}
