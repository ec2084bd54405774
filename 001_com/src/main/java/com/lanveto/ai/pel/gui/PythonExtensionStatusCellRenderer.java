/*
 * Renders a table cell holding an ExtStatus as an icon, a localized status text and a tooltip,
 * each looked up in I18N through a key built from the lowercased ExtensionState name. The results
 * are kept in static maps keyed by ExtStatus and shared by all instances. Each is computed only
 * the first time a given status is rendered. The tooltip takes the extension's missing
 * dependencies and a note on root-level operators as message arguments.
 */
package com.lanveto.ai.pel.gui;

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
  /**
   * Because ExtStatus equality covers both the extension and its state, each distinct pair gets
   * its own entry; nothing is ever removed from these maps.
   */
  private static final Map<ExtStatus, ImageIcon> IMG_CACHE = new HashMap<>();
  private static final Map<ExtStatus, String> LABEL_CACHE = new HashMap<>();
  private static final Map<ExtStatus, String> TIP_CACHE = new HashMap<>();

  /**
   * Creates a new default table cell renderer.
   *
   */
  public PythonExtensionStatusCellRenderer() {
    super();
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                 int row, int column) {
    Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    // A null cell keeps the default rendering, with no icon, border or tooltip applied.
    if(value == null) {
      return comp;
    }

    JLabel label = (JLabel)comp;
    label.setIconTextGap(8);
    label.setBorder(BORDER);

    ExtStatus extStatus = (ExtStatus) value;

    // set the icon
    ImageIcon icon = IMG_CACHE.computeIfAbsent(
      extStatus,
      status ->
          SwingTools.createIcon(
            "16/" +
              I18N.getGUIMessage(
                String.format("gui.dialog.python_extensions.column.status.%s.icon", status.getExtensionState().name().toLowerCase())
              )));
    label.setIcon(icon);

    // set the label
    String textLabel = LABEL_CACHE.computeIfAbsent(
      extStatus,
      status ->
        I18N.getGUIMessage(String.format("gui.dialog.python_extensions.column.status.%s.message", status.getExtensionState().name().toLowerCase()))
    );

    label.setText(textLabel);

    // set the tooltip
    PythonExtension pyExt = extStatus.getPyExt();
    boolean missingDeps = extStatus.getExtensionState() == ExtensionState.MISSING_DEPENDENCY;
    // For MISSING_DEPENDENCY the arguments are [missing dependencies, root note]; for any other
    // state the only argument is [root note]. The root note is an empty string unless the
    // extension lists operators at root level.
    int i = 0;
    String[] arguments = new String[missingDeps ? 2 : 1];
    if (missingDeps) {
      arguments[i++] = PythonExtension.getDependenciesAsString(pyExt.getMissingDependencies());
    }
    arguments[i] = pyExt.isListingOperatorsAtRootLevel() ?
      ("<br/><br/>" + I18N.getGUIMessage("gui.dialog.python_extensions.column.status.ops_under_root.tip")) :
      "";
    // The arguments are used only when the tooltip for this ExtStatus is first built; later calls
    // return the cached text even if the dependencies or the root-level flag have changed since.
    String tooltip = TIP_CACHE.computeIfAbsent(
      extStatus,
      status -> {
        // create the localized string from the name
        return I18N.getGUIMessage(String.format("gui.dialog.python_extensions.column.status.%s.tip", status.getExtensionState().name().toLowerCase()), (Object[])arguments);
      }
    );
    label.setToolTipText(tooltip);

    return label;
  }

}
