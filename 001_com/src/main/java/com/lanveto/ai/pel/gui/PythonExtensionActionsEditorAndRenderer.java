/*
 * Provides one shared panel with two buttons that serves as both renderer and editor for a table
 * column of PythonExtension values. Each render or edit call stores that cell's extension in
 * pyExt, and both button actions read pyExt when clicked, so they act on whichever extension was
 * stored last. The licenses action builds a list-and-text layout, fills the list from the
 * extension's zip source on a background SwingWorker, and shows the dialog only once that worker
 * finishes; each list selection then loads one license text on another worker. The dependencies
 * action shows its dialog at once, and both actions end cell editing.
 */
package com.lanveto.ai.pel.gui;

import com.lanveto.ai.pel.loader.PythonExtension;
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
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class PythonExtensionActionsEditorAndRenderer extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {

  /**
   * Zip entries under this prefix are listed with the prefix removed and have it added back before
   * their text is read, e.g. "licenses/x.txt" is listed as "x.txt".
   */
  private static final String LICENSES_FOLDER = "licenses/";

  /**
   * The list pane uses this size as both its minimum and maximum, which fixes its size in the
   * grid; the license pane uses its own size only as a preferred size, so it can grow.
   */
  private static final Dimension SIZE_SP_LIST = new Dimension(200, 700);
  private static final Dimension SIZE_SP_LIC = new Dimension(500, 700);

  /**
   * Used only to produce a throwaway component whose background matches the table's normal
   * colouring for the cell, which is then copied onto the shared panel.
   */
  private final DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer();

  /**
   * The same panel instance is returned for every row, both when rendering and when editing.
   */
  private final JPanel panel = new JPanel(new GridBagLayout());
  /**
   * Holds the extension of the cell most recently rendered or edited, and is read by both actions
   * and by the background license workers.
   */
  private PythonExtension pyExt;

  public PythonExtensionActionsEditorAndRenderer(Window owner) {
    GridBagConstraints gbc = new GridBagConstraints();

    JButton showLicensesButton = new JButton(createThirdPartyLicensesAction(owner));
    showLicensesButton.putClientProperty("button_highlight_white", Boolean.TRUE);
    // The buttons are not opaque, so the panel background copied from the default renderer shows
    // through them.
    showLicensesButton.setOpaque(false);
    showLicensesButton.setFocusPainted(false);
    gbc.gridy = 0;
    gbc.gridx = 0;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.insets = new Insets(0, 5, 0, 5);
    panel.add(showLicensesButton, gbc);

    // show dependencies
    JButton showDependenciesButton = new JButton(createDependenciesAction(owner));
    showDependenciesButton.putClientProperty("button_highlight_white", Boolean.TRUE);
    showDependenciesButton.setOpaque(false);
    showDependenciesButton.setFocusPainted(false);
    // The dependencies button goes in the next grid column, to the right of the licenses button.
    gbc.gridx++;
    gbc.insets = new Insets(0, 5, 0, 5);
    panel.add(showDependenciesButton, gbc);
  }

  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    Component comp =
      defaultRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    // The cast assumes the column holds PythonExtension values; any other non-null type throws
    // ClassCastException.
    this.pyExt = (PythonExtension) value;

    // re-use the component
    panel.setBackground(comp.getBackground());
    return panel;
  }

  @Override
  public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
    // Passing selected=true and focus=false gives the editing cell the selected background.
    Component comp =
      defaultRenderer.getTableCellRendererComponent(table, value, true, false, row, column);
    this.pyExt = (PythonExtension) value;

    // re-use the component
    panel.setBackground(comp.getBackground());
    return panel;
  }

  @Override
  public Object getCellEditorValue() {
    // Editing never changes the value: the extension stored by the last render or edit call is
    // returned as it is.
    return pyExt;
  }

  private ResourceAction createThirdPartyLicensesAction(Window owner) {
    return new ResourceAction(false, "python_extensions.column.actions.show_licenses") {

      @Override
      public void loggedActionPerformed(ActionEvent e) {
        // The text area is read-only and wraps long lines, because license texts are shown as they
        // were read.
        JTextArea licArea = new JTextArea();
        licArea.setEditable(false);
        licArea.setLineWrap(true);

        // parent panel which will contain the actual content
        JPanel parentPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        // start with empty list of 3rd-party licenses
        JList<String> thirdPartyLicensesList = new JList<>();
        thirdPartyLicensesList.setMinimumSize(new Dimension(200, 300));
        thirdPartyLicensesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        thirdPartyLicensesList.setCellRenderer(new PythonLicenseListRenderer());
        thirdPartyLicensesList.addListSelectionListener((e1) -> {
          // Intermediate selection events are ignored, so at most one load starts for each settled
          // selection.
          if (e1.getValueIsAdjusting()) {
            return;
          }

          // update the contents of the license panel for the selected entry
          String selVal = thirdPartyLicensesList.getSelectedValue();
          if (selVal != null) {
            // start with loading indication
            licArea.setText("...");

            loadLicenseAsync(selVal, (licText) -> {
              licArea.setText(licText);
              // Moving the caret to 0 scrolls the pane back to the top for each new license.
              licArea.setCaretPosition(0);
            });
          } else {
            // A cleared selection empties the text area.
            licArea.setText("");
          }
        });

        // Add to scrollpane
        JScrollPane sp1 = new ExtendedJScrollPane(thirdPartyLicensesList);
        // With the minimum and maximum both set to the same size, the list column keeps a fixed
        // width.
        sp1.setBorder(null);
        sp1.setMinimumSize(SIZE_SP_LIST);
        sp1.setMaximumSize(SIZE_SP_LIST);
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.VERTICAL;
        gbc.insets = new Insets(5, 5, 5, 5);
        parentPanel.add(sp1, gbc);

        JScrollPane sp2 = new ExtendedJScrollPane(licArea);
        sp2.setBorder(null);
        sp2.setPreferredSize(SIZE_SP_LIC);
        gbc.gridx++;
        // Only the license pane gets horizontal weight, so it takes all extra width; weighty and
        // insets carry over from the list's constraints.
        gbc.weightx = 1;
        gbc.fill = GridBagConstraints.BOTH;
        parentPanel.add(sp2, gbc);

        // The dialog is not shown here: the worker shows it when the file names have been read, so
        // this method returns before the dialog appears.
        loadLicenseListAsync(thirdPartyLicensesList, parentPanel, owner);

        // stop cell editing upon opening dialog
        stopCellEditing();
      }
    };
  }

  private ResourceAction createDependenciesAction(Window owner) {
    return new ResourceAction(false, "python_extensions.column.actions.show_dependencies") {

      @Override
      public void loggedActionPerformed(ActionEvent e) {
        JLabel depLabel;
        // An empty dependency collection shows a localized notice instead of an empty joined
        // string.
        if (pyExt.getDependencies().isEmpty()) {
          depLabel = new JLabel(I18N.getGUIMessage("gui.dialog.message.python_extensions.column.actions.show_dependencies.empty"));

        } else {
          depLabel = new JLabel(PythonExtension.getDependenciesAsString(pyExt.getDependencies()));
        }
        depLabel.setHorizontalAlignment(SwingConstants.CENTER);
        // The extension's name is passed to the dialog along with the label.
        SwingTools.showMessageDialog(owner, "python_extensions.column.actions.show_dependencies", depLabel, pyExt.getName());

        // stop cell editing upon opening dialog
        stopCellEditing();
      }
    };
  }

  /**
   * Reads the license file names off the event thread, then in done(), which runs on the event
   * thread, installs them as the list model and opens the dialog. If no names were found, the
   * dialog shows a centred notice instead of the list-and-text panel.
   */
  private void loadLicenseListAsync(JList<String> thirdPartyLicensesList, JPanel parentPanel, Window owner) {
    SwingWorker<Vector<String>, Void> sw = new SwingWorker<Vector<String>, Void>() {
      @Override
      protected Vector<String> doInBackground() {
        // extract names of license files from extension
        return getThirdPartyLicenseFileNames();
      }

      @Override
      protected void done() {
        try {
          // If get() throws because the worker failed or was interrupted, the exception is
          // swallowed and no dialog opens.
          Vector<String> vec = this.get();
          // The model is a read-only view of the vector, so the vector must not change after this
          // point.
          thirdPartyLicensesList.setModel(new AbstractListModel<String>() {
            public int getSize() { return vec.size(); }
            public String getElementAt(int index) { return vec.elementAt(index); }
          });

          JComponent comp;
          if (!vec.isEmpty()) {
            comp = parentPanel;

          } else {
            JLabel label = new JLabel(I18N.getGUIMessage("gui.dialog.message.python_extensions.column.actions.show_licenses.empty"));
            label.setHorizontalAlignment(SwingConstants.CENTER);
            comp = label;
          }

          SwingTools.showMessageDialog(owner, "python_extensions.column.actions.show_licenses", comp, pyExt.getName());

        } catch (InterruptedException | ExecutionException e) {
          // NOP
        }
      }
    };

    sw.execute();
  }

  /**
   * Reads one license entry's text from the extension's source on a worker thread and passes it to
   * the callback on the event thread; the full entry path is rebuilt by adding the folder prefix
   * back.
   */
  private void loadLicenseAsync(String licenseEntryName, Consumer<String> callback) {
    SwingWorker<String, Void> sw = new SwingWorker<String, Void>() {
      @Override
      protected String doInBackground() {
        return PythonLicenseInfoEditorAndRenderer.getLicenseAsString(pyExt.getSource(), LICENSES_FOLDER + licenseEntryName);
      }

      @Override
      protected void done() {
        try {
          // get() returns the finished result; on failure the callback is not called, and the
          // placeholder text stays.
          callback.accept(this.get());
        } catch (InterruptedException | ExecutionException e) {
          // NOP
        }
      }
    };

    sw.execute();
  }

  /**
   * Scans every entry of the extension's zip source and keeps the files under the license folder,
   * skipping directory entries. Subfolders keep their relative path, e.g. "licenses/a/b.txt" gives
   * "a/b.txt". Any exception is logged as a warning, and the names collected so far are returned,
   * which may be none.
   */
  private Vector<String> getThirdPartyLicenseFileNames() {
    Vector<String> vec = new Vector<>();
    try (ZipFile zipFile = new ZipFile(pyExt.getSource().toFile())) {
      Enumeration<? extends ZipEntry> entries = zipFile.entries();
      while (entries.hasMoreElements()) {
        final ZipEntry zipEntry = entries.nextElement();
        if (zipEntry.getName().startsWith(LICENSES_FOLDER) && !zipEntry.isDirectory()) {
          vec.add(zipEntry.getName().substring(LICENSES_FOLDER.length()));
        }
      }
    } catch (Exception e1) {
      LogService.getRoot().log(Level.WARNING, e1, () -> "Failed to load 3rd-party licenses");
    }

    return vec;
  }

}
