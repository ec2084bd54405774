/*
 * Renders each PythonDistribution in a list as a four-line HTML label. The first line is the
 * distribution string; the others show the Python version, supported communication modes and
 * distribution mode, read from the reference the distribution handler returns for it. A null entry
 * shows a dash.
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
	/**
	 * String.format fills the four placeholders in order; the three smaller gray lines hold the
	 * secondary details under the main name.
	 */
	private static final String DIST_DISPLAY_HTML = """
			<html>
				<div>
					<span>&nbsp;%s&nbsp;</span><br/>
					<span style="font-size:9px;color:gray">&nbsp;Python:&nbsp;%s</span><br/>
					<span style="font-size:9px;color:gray">&nbsp;Supported:&nbsp;%s&nbsp;</span><br/>
					<span style="font-size:9px;color:gray">&nbsp;Source:&nbsp;%s</span>
				</div>
			</html>""";

	@Override
	public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index,
			final boolean isSelected, final boolean cellHasFocus) {
		// The superclass applies selection colors and font and sets default text, which is then
		// replaced.
		JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

		PythonDistribution dist = (PythonDistribution) value;
		if (dist == null) {
			label.setText("-");
			return label;
		}

		PythonDistributionReference distRef = PythonDistributionHandler.INSTANCE.getDistributionReference(dist);

		// Joins the mode enum names with ", ", so two modes A and B become "A, B"; with no modes
		// the Supported line shows only its label.
		StringJoiner supportedModes = new StringJoiner(", ");
		PythonDistributionTools.getSupportedCommunicationModes(distRef.getSupportedCapabilities())
				.forEach(mode -> supportedModes.add(mode.name()));

		label.setText(String.format(DIST_DISPLAY_HTML, dist.toDistributionString(),
				distRef.getPythonVersion().getShortLongVersion(), supportedModes, distRef.getDistributionMode()));
		label.setBorder(BORDER);
		return label;
	}

}
