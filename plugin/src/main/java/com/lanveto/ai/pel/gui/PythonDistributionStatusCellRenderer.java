/*
 * Renders a table cell holding a DistStatus as a status icon with a localized tooltip, plus an
 * HTML label showing the distribution string, its Python version and its source. The icon and the
 * tooltip are chosen by the lowercased status constant name. They are cached in static maps keyed
 * by that status and shared by all instances. The version and source come from the handler
 * singleton's reference for the distribution, and each shows "?" when no reference is found.
 */
package com.lanveto.ai.pel.gui;

import com.lanveto.ai.pel.distribution.PythonDistribution;
import com.lanveto.ai.pel.distribution.PythonDistributionHandler;
import com.lanveto.ai.pel.distribution.PythonDistributionReference;
import com.lanveto.ai.pel.distribution.PythonDistributionStatus;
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

import org.apache.commons.lang3.StringUtils;

public class PythonDistributionStatusCellRenderer extends DefaultTableCellRenderer {
  private static final Border BORDER = BorderFactory.createEmptyBorder(0, 10, 0, 5);
  /**
   * Keyed by the status enum alone, so these maps hold at most one entry for each status constant,
   * whichever distribution is being rendered.
   */
  private static final Map<PythonDistributionStatus, ImageIcon> IMG_CACHE = new HashMap<>();
  private static final Map<PythonDistributionStatus, String> TIP_CACHE = new HashMap<>();

  /**
   * Creates a new default table cell renderer.
   *
   */
  public PythonDistributionStatusCellRenderer() {
    super();
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
                                                 int row, int column) {
    Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    // A null cell keeps the default rendering, with no icon, border or HTML text.
    if (value == null) {
      return comp;
    }

    JLabel label = (JLabel) comp;
    label.setIconTextGap(8);
    label.setBorder(BORDER);

    DistStatus status = (DistStatus) value;

    // set the icon
    ImageIcon icon = IMG_CACHE.computeIfAbsent(
      status.getDistStatus(),
      distStatus ->
        SwingTools.createIcon(
          "16/" + I18N.getGUIMessage(
            String.format("gui.dialog.python_extensions.column.distribution.status.%s.icon", distStatus.name().toLowerCase())
          )));
    label.setIcon(icon);

    // set the tooltip
    String tooltip = TIP_CACHE.computeIfAbsent(
      status.getDistStatus(),
      distStatus -> {
        // create the localized string from the name
        return I18N.getGUIMessage(String.format("gui.dialog.python_extensions.column.distribution.status.%s.tip", distStatus.name().toLowerCase()));
      }
    );
    label.setToolTipText(tooltip);

    PythonDistribution dist = status.getPyDist();
    // The label text is HTML with three lines: the distribution string in the default font, then
    // the Python version and the source in small grey text.
    StringBuilder sb = new StringBuilder();
    sb
      .append("<html>").append("<div>");
    sb
      .append("<span>").append("&nbsp;").append(dist.toDistributionString()).append("&nbsp;").append("</span>");
    // Unlike the list renderer, this code allows a null reference, and the version and source each
    // then show "?".
    PythonDistributionReference distRef = PythonDistributionHandler.INSTANCE.getDistributionReference(dist);
    sb
      .append("<br/>").append("<span style=\"font-size:9px;color:gray\">")
      .append("&nbsp;").append("Python:").append("&nbsp;").append(distRef != null ? distRef.getPythonVersion().getShortLongVersion() : "?")
      .append("</span>").append("<br/>").append("<span style=\"font-size:9px;color:gray\">").append("&nbsp;")
      .append(I18N.getGUIMessage("gui.dialog.python_extensions.column.distribution.source"))
      .append(":&nbsp;")
      .append(distRef != null ? StringUtils.capitalize(distRef.getDistributionMode().name().toLowerCase()) : "?")
      .append("</span>").append("</div>").append("</html>");

    label.setText(sb.toString());

    return label;
  }

}
