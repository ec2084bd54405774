/*
 * Renders an extension's status cell with an icon, a message and a tooltip. Their resource keys
 * are built from the lower-cased ExtensionState name; for example, READY_OUTDATED reads keys under
 * the status.ready_outdated prefix. Icons, labels and tooltips are memoized in static maps keyed
 * by the ExtStatus value and shared by every instance.
 */
package com.lanveto.ai.pel.gui;

import com.lanveto.ai.pel.distribution.PythonDistributionHandler;
import com.lanveto.ai.pel.distribution.PythonDistributionHandlerTools;
import com.lanveto.ai.pel.loader.ExtensionState;
import com.lanveto.ai.pel.loader.PythonExtension;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.tools.I18N;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

public class PythonExtensionStatusCellRenderer extends DefaultTableCellRenderer {
	private static final Border BORDER = BorderFactory.createEmptyBorder(0, 10, 0, 5);
	private static final Map<ExtStatus, ImageIcon> IMG_CACHE = new HashMap<>();
	private static final Map<ExtStatus, String> LABEL_CACHE = new HashMap<>();
	private static final Map<ExtStatus, String> TIP_CACHE = new HashMap<>();

	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int column) {
		Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		if (value == null) {
			return comp;
		}

		JLabel label = (JLabel) comp;
		label.setIconTextGap(8);
		label.setBorder(BORDER);

		ExtStatus extStatus = (ExtStatus) value;
		ImageIcon icon = IMG_CACHE.computeIfAbsent(extStatus, status -> {
			// The localized icon message gives a path that is resolved under the 16/ folder.
			return SwingTools.createIcon("16/" + I18N
					.getGUIMessage("gui.dialog.python_extensions.column.status." + status.getExtensionState().name().toLowerCase() + ".icon"));
		});
		label.setIcon(icon);

		String textLabel = LABEL_CACHE.computeIfAbsent(extStatus, status -> {
			return I18N.getGUIMessage("gui.dialog.python_extensions.column.status." + status.getExtensionState().name().toLowerCase() + ".message");
		});
		label.setText(textLabel);

		// tooltip
		PythonExtension pyExt = extStatus.getPyExt();
		// For missing dependencies or outdated packages, the first tooltip argument is the
		// formatted list and the second is the root-level note; otherwise the note is the only
		// argument. The note is empty unless the extension lists operators at root level.
		boolean missingDeps = (extStatus.getExtensionState() == ExtensionState.MISSING_DEPENDENCY);
		boolean outdatedPackages = (extStatus.getExtensionState() == ExtensionState.READY_OUTDATED);
		int i = 0;
		// The array length of 2 or 1 matches these cases, and after the branch i points at the
		// note's slot.
		String[] arguments = new String[(missingDeps || outdatedPackages) ? 2 : 1];
		if (missingDeps) {
			arguments[i++] = PythonExtension.getDependenciesAsString(pyExt.getMissingDependencies());
		} else if (outdatedPackages) {
			// Asks the handler for the outdated packages of the extension's distribution and
			// formats them.
			arguments[i++] = PythonDistributionHandlerTools
					.getOutdatedPackagesAsString(PythonDistributionHandler.INSTANCE.getOutdatedPackages(pyExt.getPythonDist()));
		}
		arguments[i] = (pyExt.isListingOperatorsAtRootLevel()) ? "<br/><br/>" + I18N
				.getGUIMessage("gui.dialog.python_extensions.column.status.ops_under_root.tip") : "";

		// Arguments are computed on every call but used only the first time a given status is
		// seen; later calls return the cached tooltip.
		String tooltip = TIP_CACHE.computeIfAbsent(extStatus, status -> {
			return I18N
					.getGUIMessage("gui.dialog.python_extensions.column.status." + status.getExtensionState().name().toLowerCase() + ".tip", (Object[]) arguments);
		});
		label.setToolTipText(tooltip);

		return label;
	}

}
