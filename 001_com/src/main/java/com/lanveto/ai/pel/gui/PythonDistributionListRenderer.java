/*
 * Renders each PythonDistribution list entry as a four-line HTML label showing the distribution
 * string, its Python version, its supported communication modes and its source. The distribution's
 * reference comes from the shared handler singleton, and the mode names come from the tools class,
 * which derives them from the reference's capabilities. A null entry shows as a single dash.
 */
package com.lanveto.ai.pel.gui;

import com.lanveto.ai.pel.distribution.PythonDistribution;
import com.lanveto.ai.pel.distribution.PythonDistributionHandler;
import com.lanveto.ai.pel.distribution.PythonDistributionReference;
import com.lanveto.ai.pel.python.util.PythonDistributionTools;

import java.awt.Component;
import java.util.StringJoiner;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.border.Border;

class PythonDistributionListRenderer extends DefaultListCellRenderer {

  private static final Border BORDER = BorderFactory.createEmptyBorder(5, 5, 5, 0);

  @Override
  public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    JLabel label =
      (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    PythonDistribution dist = (PythonDistribution) value;

    // A null value returns early with a dash, so the reference lookup below never runs without a
    // distribution.
    if (dist == null) {
      label.setText("-");
      return label;
    }

    PythonDistributionReference distRef = PythonDistributionHandler.INSTANCE.getDistributionReference(dist);
    // Mode names are joined with ", ", so two modes give "A, B"; if no modes are derived, the
    // joiner yields an empty string and the Supported line shows only its caption.
    StringJoiner supportedModes = new StringJoiner(", ");
    PythonDistributionTools.getSupportedCommunicationModes(distRef.getSupportedCapabilities()).forEach((m) -> {
      supportedModes.add(m.name());
    });

    label.setText(
      String.format(
        "<html>" +
          "<div>" +
            "<span>&nbsp;%s&nbsp;</span>" +
            "<br/><span style=\"font-size:9px;color:gray\">&nbsp;Python:&nbsp;%s</span>" +
            "<br/><span style=\"font-size:9px;color:gray\">&nbsp;Supported:&nbsp;%s&nbsp;</span>" +
            "<br/><span style=\"font-size:9px;color:gray\">&nbsp;Source:&nbsp;%s</span>" +
          "</div></html>",
        dist.toDistributionString(),
        distRef.getPythonVersion().getShortLongVersion(),
        supportedModes,
        distRef.getDistributionMode()
      )
    );
    // The border pads 5 pixels on the top, left and bottom and leaves the right edge flush.
    label.setBorder(BORDER);

    return label;
  }
}
