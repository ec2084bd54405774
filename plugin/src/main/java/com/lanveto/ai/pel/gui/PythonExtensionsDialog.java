/*
 * Shows a modeless table of every extension known to the registry, one row per extension with its
 * info, current state, distribution status, license and the extension itself for the actions
 * column. The refresh method empties and rebuilds all rows. Listeners on the registry and the
 * distribution handler, added in the constructor, queue a refresh on the Swing event thread for
 * any event, and dispose removes them again.
 */
package com.lanveto.ai.pel.gui;

import com.lanveto.ai.pel.distribution.PythonDistributionHandler;
import com.lanveto.ai.pel.loader.PythonExtension;
import com.lanveto.ai.pel.loader.PythonExtensionRegistry;
import com.lanveto.ai.pel.loader.event.PythonExtensionRegistryEventListener;
import com.lanveto.ai.pel.python.event.PythonDistributionHandlerEventListener;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.tools.I18N;

import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

/**
 * Dialog listing the registered Python extensions with their state, distribution, license and actions. The table is
 * refilled on every registry or distribution event.
 */
public final class PythonExtensionsDialog extends ButtonDialog {

	/**
	 * Order matters: the entries of COLUMN_CLASSES, the renderers set by index in the constructor
	 * and the row arrays built in refresh all follow it. Each name also forms a header key, e.g.
	 * "info" gives gui.dialog.python_extensions.column.info.label.
	 */
	private static final String[] COLUMNS = {"info", "status", "distribution", "license", "actions"};

	private static final Class<?>[] COLUMN_CLASSES = {ExtInfo.class, ExtStatus.class, DistStatus.class,
			LicenseInfo.class, PythonExtension.class};

	private final DefaultTableModel model = new DefaultTableModel(Arrays.stream(COLUMNS)
			.map(c -> I18N.getGUIMessage("gui.dialog.python_extensions.column." + c + ".label")).toArray(), 0) {

		@Override
		public Class<?> getColumnClass(final int column) {
			// The declared class per index lets the row sorter and the table treat each column by
			// its cell type.
			return COLUMN_CLASSES[column];
		}

		@Override
		public boolean isCellEditable(final int row, final int column) {
			// only the license and actions columns hold buttons
			return column >= 3;
		}
	};

	/**
	 * Kept in fields so dispose can remove the same listener instances; invokeLater moves the
	 * model change onto the event thread, whatever thread fires the event.
	 */
	private final PythonExtensionRegistryEventListener registryListener = (event, pyExt) -> SwingTools
			.invokeLater(this::refresh);

	private final PythonDistributionHandlerEventListener distributionListener = (event, pyDist) -> SwingTools
			.invokeLater(this::refresh);

	private PythonExtensionsDialog() {
		super(ApplicationFrame.getApplicationFrame(), "python_extensions", ModalityType.MODELESS);
		JTable table = new JTable(model);
		table.setAutoCreateRowSorter(true);
		table.setRowHeight(64);
		TableColumnModel columns = table.getColumnModel();
		columns.getColumn(0).setCellRenderer(new PythonExtensionInfoCellRenderer());
		columns.getColumn(1).setCellRenderer(new PythonExtensionStatusCellRenderer());
		columns.getColumn(2).setCellRenderer(new PythonDistributionStatusCellRenderer());
		PythonLicenseInfoEditorAndRenderer licenseColumn = new PythonLicenseInfoEditorAndRenderer(this);
		columns.getColumn(3).setCellRenderer(licenseColumn);
		columns.getColumn(3).setCellEditor(licenseColumn);
		PythonExtensionActionsEditorAndRenderer actionsColumn = new PythonExtensionActionsEditorAndRenderer(this);
		columns.getColumn(4).setCellRenderer(actionsColumn);
		columns.getColumn(4).setCellEditor(actionsColumn);
		// The width comes from rendering the actions cell once with a null value at row 0, so the
		// column fits its buttons.
		columns.getColumn(4).setPreferredWidth(actionsColumn.getTableCellRendererComponent(table, null, false, false,
				0, 4).getPreferredSize().width);
		// Fills the rows before the listeners are added, so the first events find a filled table.
		refresh();
		PythonExtensionRegistry.INSTANCE.addEventListener(registryListener);
		PythonDistributionHandler.INSTANCE.addEventListener(distributionListener);
		layoutDefault(new ExtendedJScrollPane(table), 11, makeCloseButton());
	}

	private void refresh() {
		// A full rebuild drops rows of extensions that are no longer registered.
		model.setRowCount(0);
		for (PythonExtension pyExt : PythonExtensionRegistry.INSTANCE.getAllExtensions()) {
			model.addRow(new Object[]{new ExtInfo(pyExt), new ExtStatus(pyExt, pyExt.getCurrentState()),
					new DistStatus(pyExt.getPythonDist(),
							PythonDistributionHandler.INSTANCE.getDistributionStatus(pyExt.getPythonDist())),
					new LicenseInfo(pyExt), pyExt});
		}
	}

	@Override
	public void dispose() {
		// Without removal the shared singletons keep this dialog reachable and keep queuing
		// refreshes after it closes.
		PythonExtensionRegistry.INSTANCE.removeEventListener(registryListener);
		PythonDistributionHandler.INSTANCE.removeEventListener(distributionListener);
		super.dispose();
	}

	/**
	 * Creates a {@link ResourceAction} that opens this dialog.
	 *
	 * @return a new action
	 */
	public static ResourceAction createAction() {
		return new ResourceAction("python_extensions") {

			@Override
			protected void loggedActionPerformed(final ActionEvent e) {
				// Each use of the action builds a new dialog with its own listeners.
				new PythonExtensionsDialog().setVisible(true);
			}
		};
	}
}
