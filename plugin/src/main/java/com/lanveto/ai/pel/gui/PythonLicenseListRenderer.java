/*
 * Renders each list entry, a license file name given as a String, as a two-line HTML label. The
 * label has the dependency name in bold and the license type in small gray text beneath it.
 */
package com.lanveto.ai.pel.gui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.border.Border;

/**
 * A custom list cell renderer for showing python license entries with their dependency name and license type.
 */
class PythonLicenseListRenderer extends DefaultListCellRenderer {

    private static final Dimension MINIMUM_SIZE = new Dimension(75, 48);
    private static final Dimension PREFERRED_SIZE = new Dimension(150, 48);
    private static final Border BORDER = BorderFactory.createEmptyBorder(5, 5, 5, 5);
    private static final String SUFFIX_LICENSE = ".license";
    private static final String SUFFIX_LICENSE_TXT = ".license.txt";
    private static final String SUFFIX_TXT = ".txt";


    @Override
    public Component getListCellRendererComponent(final JList<?> list, final Object value, final int index,
                                                  final boolean isSelected, final boolean cellHasFocus) {
        final JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

        final String licEntryName = (String) value;

        // A split limit of 2 cuts only at the first dot. For example, "numpy.BSD.license" gives
        // dependency "numpy" and remainder "BSD.license", so the type is "BSD". A name with no dot
        // keeps the whole name and an empty type.
        final String[] split = licEntryName.split("\\.", 2);
        String dependency = licEntryName;
        String licType = "";
        if (split.length > 1) {
            dependency = split[0];
            final String remainder = split[1];
            // ".license.txt" must be tested before ".txt", because it also ends with ".txt". For
            // example, "MIT.license.txt" gives "MIT". A remainder with none of the suffixes leaves
            // the type empty.
            if (remainder.endsWith(SUFFIX_LICENSE)) {
                licType = remainder.substring(0, remainder.length() - SUFFIX_LICENSE.length());
            } else if (remainder.endsWith(SUFFIX_LICENSE_TXT)) {
                licType = remainder.substring(0, remainder.length() - SUFFIX_LICENSE_TXT.length());
            } else if (remainder.endsWith(SUFFIX_TXT)) {
                licType = remainder.substring(0, remainder.length() - SUFFIX_TXT.length());
            }
        }

        label.setText(String.format("<html><div><span><strong>&nbsp;%s&nbsp;</strong></span><br/><span style=\"font-size:9px;color:gray\">&nbsp;%s&nbsp;</span></div></html>", dependency, licType));
        label.setToolTipText(dependency);
        label.setBorder(BORDER);
        // The height is fixed at 48 pixels to fit the two text lines plus the 5-pixel border.
        label.setMinimumSize(MINIMUM_SIZE);
        label.setPreferredSize(PREFERRED_SIZE);

        return label;
    }
}
