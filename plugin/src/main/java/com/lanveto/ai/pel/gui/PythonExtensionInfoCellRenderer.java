/*
 * Renders an extension's info cell as localized HTML naming the extension and its vendor, with a
 * check icon when it is signed and unmanipulated and an alert icon otherwise, plus a tooltip.
 * Label and tooltip strings are built once per ExtInfo and kept in static maps shared by every
 * instance, keyed by ExtInfo equality. Entries are never removed, so a cached string is reused for
 * as long as an equal ExtInfo is rendered.
 */
package com.lanveto.ai.pel.gui;

import com.solrevex.gui.tools.Ionicon;
import com.solrevex.tools.I18N;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableCellRenderer;

public class PythonExtensionInfoCellRenderer extends DefaultTableCellRenderer {
	private static final int MAX_LENGTH_NAME = 20;
	private static final String CUT_SUFFIX = "(...)";
	private static final Border BORDER = BorderFactory.createEmptyBorder(0, 10, 0, 5);
	private static final Map<ExtInfo, String> LABEL_CACHE = new HashMap<>();
	private static final Map<ExtInfo, String> TIP_CACHE = new HashMap<>();
	/**
	 * Vendors whose signed extensions get an extra teal check mark; matching is exact,
	 * case-sensitive string equality.
	 */
	private static final Set<String> SUPPORTED_VENDORS = Set.of("Altair Engineering Inc.", "Altair Engineering GmbH",
			"Siemens AG", "Siemens DISW", "Siemens DISW GmbH");

	@Override
	public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected,
			final boolean hasFocus, final int row, final int column) {
		Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		// Empty cells keep the superclass's default label.
		if (value == null) {
			return comp;
		}

		JLabel label = (JLabel) comp;
		label.setIconTextGap(8);
		label.setBorder(BORDER);

		ExtInfo extInfo = (ExtInfo) value;
		String textLabel = LABEL_CACHE.computeIfAbsent(extInfo, info -> {

			String vendor = extInfo.getPyExt().getVendor();
			if (vendor == null) {
				vendor = "?";
			}
			// Strings longer than 25 characters (20 plus the 5-character suffix) are cut to their
			// first 21 characters followed by the suffix; a 30-character vendor becomes 21
			// characters plus "(...)", 26 in all.
			if (vendor.length() > MAX_LENGTH_NAME + CUT_SUFFIX.length()) {
				vendor = vendor.substring(0, 21) + CUT_SUFFIX;
			}

			String extName = extInfo.getExtName();
			if (extName.length() > MAX_LENGTH_NAME + CUT_SUFFIX.length()) {
				extName = extName.substring(0, 21) + CUT_SUFFIX;
			}

			// Only signed entries get the supported-vendor mark, and it is checked against the
			// possibly shortened vendor string.
			if (extInfo.isSignedAndUnmanipulated()) {
				return I18N.getGUIMessage("gui.dialog.python_extensions.column.info.signed.label", extName,
						vendor, createSupportedString(vendor), Ionicon.CHECKMARK_CIRCLED.getHtml());
			} else {
				return I18N.getGUIMessage("gui.dialog.python_extensions.column.info.unsigned.label", extName,
						vendor, Ionicon.ALERT_CIRCLED.getHtml());
			}
		});
		label.setText(textLabel);

		// tooltip
		String tooltip = TIP_CACHE.computeIfAbsent(extInfo, info -> {
			String vendor = extInfo.getPyExt().getVendor();
			if (vendor == null) {
				vendor = "?";
			}

			if (extInfo.isSignedAndUnmanipulated()) {
				return I18N.getGUIMessage("gui.dialog.python_extensions.column.info.signed.tip", extInfo.getExtName(),
						vendor);
			} else {
				return I18N.getGUIMessage("gui.dialog.python_extensions.column.info.unsigned.tip",
						extInfo.getExtName(), vendor);
			}
		});
		label.setToolTipText(tooltip);

		return label;
	}

	/**
	 * Returns an empty string for any other vendor, so that placeholder in the label message
	 * renders as nothing.
	 */
	private static String createSupportedString(final String vendorId) {
		StringBuilder sb = new StringBuilder();
		if (SUPPORTED_VENDORS.contains(vendorId)) {
			sb.append("<span style=\"font-style:normal;color:#009999\">"); // teal
			sb.append(Ionicon.CHECKMARK_CIRCLED.getHtml());
			sb.append("</span>");
		}
		return sb.toString();
	}
}
