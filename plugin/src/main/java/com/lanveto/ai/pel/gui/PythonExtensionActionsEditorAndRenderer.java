/*
 * Supplies the table cell that holds an extension row's action buttons: third-party licenses,
 * dependencies and, when the SDK settings allow it, a hard reset of the extension's distribution.
 * One panel serves as both renderer and editor; each render or edit call stores the row's
 * PythonExtension in a field that the button actions read. Each action ends by stopping cell
 * editing. License names and texts are read from the extension's source archive on SwingWorker
 * background threads and handed back on the event thread.
 */
package com.lanveto.ai.pel.gui;

import com.lanveto.ai.pel.distribution.PythonDistributionHandler;
import com.lanveto.ai.pel.loader.PythonExtension;
import com.lanveto.ai.pel.python.exception.PythonDistributionNotRegisteredException;
import com.lanveto.ai.pel.python.settings.PythonSDKSettings;
import com.lanveto.ai.pel.server.local.LocalServerService;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ProgressThread;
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
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.AbstractCellEditor;
import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class PythonExtensionActionsEditorAndRenderer extends AbstractCellEditor implements TableCellEditor,
		TableCellRenderer {

	/**
	 * Archive entries under this prefix are listed as licenses; the prefix is stripped for display
	 * and added back when one license is read.
	 */
	private static final String LICENSES_FOLDER = "licenses/";

	/**
	 * Width for the license name list; it is set as both minimum and maximum so the list does not
	 * grow.
	 */
	private static final Dimension SIZE_SP_LIST = new Dimension(200, 700);

	/**
	 * Preferred size of the license text pane, which also takes all extra horizontal space.
	 */
	private static final Dimension SIZE_SP_LIC = new Dimension(500, 700);

	/**
	 * Used only to find the background a plain cell would have for the given selection state,
	 * which the panel then copies.
	 */
	private final DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer();

	private final JPanel panel;

	/**
	 * Extension most recently passed to a render or edit call; every action reads it.
	 */
	private PythonExtension pyExt;

	{
		// The instance initializer runs before the constructor body, so the panel exists when the
		// buttons are added.
		panel = new JPanel(new GridBagLayout());
	}

	/**
	 * Lays the buttons out left to right in a single GridBagLayout row by incrementing gridx. The
	 * reset button is added only if the settings check passes at construction, so later settings
	 * changes do not add or remove it.
	 */
	public PythonExtensionActionsEditorAndRenderer(final Window owner) {

		GridBagConstraints gbc = new GridBagConstraints();

		JButton showLicensesButton = new JButton(createThirdPartyLicensesAction(owner));
		showLicensesButton.putClientProperty("button_highlight_white", Boolean.TRUE);
		// Non-opaque buttons let the panel background, recolored per row, show through.
		showLicensesButton.setOpaque(false);
		showLicensesButton.setFocusPainted(false);
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(0, 5, 0, 5);
		panel.add(showLicensesButton, gbc);

		JButton showDependenciesButton = new JButton(createDependenciesAction(owner));
		showDependenciesButton.putClientProperty("button_highlight_white", Boolean.TRUE);
		showDependenciesButton.setOpaque(false);
		showDependenciesButton.setFocusPainted(false);
		gbc.gridx++;
		gbc.insets = new Insets(0, 5, 0, 5);
		panel.add(showDependenciesButton, gbc);

		if (PythonSDKSettings.isMiniforgeEnabled() && !PythonSDKSettings.isAirGapped()) {
			JButton hardResetButton = new JButton(hardResetAction(owner));
			hardResetButton.putClientProperty("button_highlight_white", Boolean.TRUE);
			hardResetButton.setOpaque(false);
			hardResetButton.setFocusPainted(false);
			gbc.gridx++;
			gbc.insets = new Insets(0, 5, 0, 5);
			panel.add(hardResetButton, gbc);
		}

	}

	/**
	 * Returns the same panel for every row and only recolors it; renderer components are painted,
	 * not clicked, so button clicks arrive through the editor path.
	 */
	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int column) {
		Component comp = defaultRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		this.pyExt = (PythonExtension) value;
		panel.setBackground(comp.getBackground());
		return panel;
	}

	@Override
	public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected,
			final int row, final int column) {
		// Passes selected and not focused so the editing cell gets the selection background.
		Component comp = defaultRenderer.getTableCellRendererComponent(table, value, true, false, row, column);
		this.pyExt = (PythonExtension) value;
		panel.setBackground(comp.getBackground());

		return panel;
	}

	@Override
	public Object getCellEditorValue() {
		// Returns the extension unchanged: the editor exists to make the buttons clickable, not to
		// change the value.
		return pyExt;
	}

	private ResourceAction createThirdPartyLicensesAction(final Window owner) {
		return new ResourceAction(false, "python_extensions.column.actions.show_licenses") {

			@Override
			public void loggedActionPerformed(final ActionEvent e) {
				JTextArea licArea = new JTextArea();
				licArea.setEditable(false);
				licArea.setLineWrap(true);

				JPanel parentPanel = new JPanel(new GridBagLayout());
				GridBagConstraints gbc = new GridBagConstraints();

				JList<String> thirdPartyLicensesList = new JList<>();
				thirdPartyLicensesList.setMinimumSize(new Dimension(200, 300));
				thirdPartyLicensesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				thirdPartyLicensesList.setCellRenderer(new PythonLicenseListRenderer());
				thirdPartyLicensesList.addListSelectionListener(event -> {
					// Ignores intermediate events while a selection gesture is still in progress,
					// so each selection loads its text once.
					if (event.getValueIsAdjusting()) {
						return;
					}

					String licenseEntryName = thirdPartyLicensesList.getSelectedValue();
					if (licenseEntryName != null) {
						// Placeholder shown while the text loads in the background.
						licArea.setText("...");
						loadLicenseAsync(licenseEntryName, licText -> {
							licArea.setText(licText);
							licArea.setCaretPosition(0);
						});
					} else {
						licArea.setText("");
					}
				});
				JScrollPane listScrollPane = new ExtendedJScrollPane(thirdPartyLicensesList);
				listScrollPane.setBorder(null);
				listScrollPane.setMinimumSize(SIZE_SP_LIST);
				listScrollPane.setMaximumSize(SIZE_SP_LIST);
				gbc.gridy = 0;
				gbc.gridx = 0;
				gbc.weighty = 1;
				gbc.fill = GridBagConstraints.VERTICAL;
				gbc.insets = new Insets(5, 5, 5, 5);
				parentPanel.add(listScrollPane, gbc);

				JScrollPane licScrollPane = new ExtendedJScrollPane(licArea);
				licScrollPane.setBorder(null);
				licScrollPane.setPreferredSize(SIZE_SP_LIC);
				gbc.gridx++;
				gbc.weightx = 1;
				gbc.fill = GridBagConstraints.BOTH;
				parentPanel.add(licScrollPane, gbc);

				loadLicenseListAsync(thirdPartyLicensesList, parentPanel, owner);
				PythonExtensionActionsEditorAndRenderer.this.stopCellEditing();
			}
		};
	}

	private ResourceAction createDependenciesAction(final Window owner) {
		return new ResourceAction(false, "python_extensions.column.actions.show_dependencies") {

			@Override
			public void loggedActionPerformed(final ActionEvent e) {
				JLabel depLabel;

				if (PythonExtensionActionsEditorAndRenderer.this.pyExt.getDependencies().isEmpty()) {
					depLabel = new JLabel(I18N.getGUIMessage(
							"gui.dialog.message.python_extensions.column.actions.show_dependencies.empty"));
				} else {
					depLabel = new JLabel(PythonExtension
							.getDependenciesAsString(PythonExtensionActionsEditorAndRenderer.this.pyExt.getDependencies()));
				}
				depLabel.setHorizontalAlignment(JLabel.CENTER);

				SwingTools.showMessageDialog(owner, "python_extensions.column.actions.show_dependencies", depLabel,
						PythonExtensionActionsEditorAndRenderer.this.pyExt.getName());
				PythonExtensionActionsEditorAndRenderer.this.stopCellEditing();
			}
		};
	}

	private ResourceAction hardResetAction(final Window owner) {
		return new ResourceAction(false, "python_extensions.column.actions.hard_reset") {

			@Override
			public void loggedActionPerformed(final ActionEvent e) {
				// Repeats the construction-time settings check at click time, so the reset does
				// nothing if the settings no longer allow it.
				if (!PythonSDKSettings.isMiniforgeEnabled() || PythonSDKSettings.isAirGapped()) {
					return;
				}

				int ret = SwingTools.showConfirmDialog(owner, "python_extensions.column.actions.hard_reset",
						JOptionPane.YES_NO_OPTION, PythonExtensionActionsEditorAndRenderer.this.pyExt.getName());
				if (ret == JOptionPane.YES_OPTION) {
					// Runs off the event thread: it shuts down all local servers, removes the
					// extension's distribution registration if there is one, then registers a
					// distribution for the extension again with the flag set to true.
					ProgressThread pt = new ProgressThread("pel.reset_extension_distribution") {

						@Override
						public void run() {
							LocalServerService.INSTANCE.shutdownAllServers();

							try {
								PythonDistributionHandler.INSTANCE
										.unregisterDistribution(PythonExtensionActionsEditorAndRenderer.this.pyExt
												.getPythonDist());
							} catch (PythonDistributionNotRegisteredException exc) {
								// not registered, nothing to unregister
							}

							PythonDistributionHandler.INSTANCE
									.registerDistributionForExtension(PythonExtensionActionsEditorAndRenderer.this.pyExt, true);
						}
					};
					// The progress dialog appears only if the work is still running after 1.5
					// seconds.
					pt.setStartDialogShowTimer(true);
					pt.setShowDialogTimerDelay(1500L); // 1,5 sec
					pt.setIndeterminate(true);
					pt.start();
				}
				// Editing stops whether or not the user confirmed.
				PythonExtensionActionsEditorAndRenderer.this.stopCellEditing();
			}
		};
	}

	/**
	 * Collects the license names off the event thread. In done it installs them as the list model
	 * and shows either the full panel or, with no names, a centered empty message; if get throws,
	 * no dialog is shown.
	 */
	private void loadLicenseListAsync(final JList<String> thirdPartyLicensesList, final JPanel parentPanel,
			final Window owner) {
		final SwingWorker<Vector<String>, Void> sw = new SwingWorker<>() {

			@Override
			protected Vector<String> doInBackground() {
				return getThirdPartyLicenseFileNames();
			}

			@Override
			protected void done() {
				try {
					Vector<String> vec = get();

					// Read-only model that reads directly from the returned vector.
					thirdPartyLicensesList.setModel(new AbstractListModel<>() {

						@Override
						public int getSize() {
							return vec.size();
						}

						@Override
						public String getElementAt(final int index) {
							return vec.elementAt(index);
						}
					});

					final JComponent comp;
					if (!vec.isEmpty()) {
						comp = parentPanel;
					} else {
						JLabel label = new JLabel(I18N.getGUIMessage(
								"gui.dialog.message.python_extensions.column.actions.show_licenses.empty"));
						label.setHorizontalAlignment(JLabel.CENTER);
						comp = label;
					}

					SwingTools.showMessageDialog(owner, "python_extensions.column.actions.show_licenses", comp,
							PythonExtensionActionsEditorAndRenderer.this.pyExt.getName());
				} catch (InterruptedException | ExecutionException e1) {
					return;
				}
			}
		};
		sw.execute();
	}

	/**
	 * Reads one license's text from the extension source at the prefixed entry path and passes it
	 * to the callback on the event thread. If get throws, the callback is skipped and the
	 * placeholder text stays.
	 */
	private void loadLicenseAsync(final String licenseEntryName, final Consumer<String> callback) {
		final SwingWorker<String, Void> sw = new SwingWorker<>() {

			@Override
			protected String doInBackground() {
				return PythonLicenseInfoEditorAndRenderer.getLicenseAsString(PythonExtensionActionsEditorAndRenderer.this.pyExt.getSource(),
						LICENSES_FOLDER + licenseEntryName);
			}

			@Override
			protected void done() {
				try {
					callback.accept(get());
				} catch (InterruptedException | ExecutionException e) {
					return;
				}

			}
		};
		sw.execute();
	}

	/**
	 * Scans every archive entry and keeps the files under the licenses prefix with the prefix
	 * removed, so licenses/x.txt becomes x.txt and licenses/a/b.txt becomes a/b.txt. Any
	 * exception, including one from an unreadable source, is logged and the names collected so far
	 * are returned, possibly none.
	 */
	private Vector<String> getThirdPartyLicenseFileNames() {
		Vector<String> vec = new Vector<>();
		try (ZipFile zipFile = new ZipFile(pyExt.getSource().toFile())) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();

			while (entries.hasMoreElements()) {
				ZipEntry zipEntry = entries.nextElement();
				if (zipEntry.getName().startsWith(LICENSES_FOLDER) && !zipEntry.isDirectory()) {
					vec.add(zipEntry.getName().substring(LICENSES_FOLDER.length()));
				}
			}
		} catch (Exception ex) {
			LogService.getRoot().log(Level.WARNING, ex, () -> "Failed to load 3rd-party licenses");
		}

		return vec;
	}

}
