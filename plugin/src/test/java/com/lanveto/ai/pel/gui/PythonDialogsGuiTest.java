/*
 * Builds a second extension that depends on the demo, starts the plug-in, waits until both
 * extensions are ready, then opens a main frame whose Help menu holds the plug-in's two entries.
 * Each test clicks one entry and waits for its dialog with window(). It then walks the dialog's
 * components with find() to drive and read it. text() turns a rendered table cell into one string
 * that the row patterns can match. The shared help menu is set once on the event thread, and the
 * class is skipped when no display is available.
 */
package com.lanveto.ai.pel.gui;

import com.lanveto.ai.pel.PelTestSupport;
import com.lanveto.ai.pel.PluginInitPythonExtensionLoader;
import com.lanveto.ai.pel.loader.ExtensionState;
import com.lanveto.ai.pel.loader.PythonExtensionRegistry;
import com.solrevex.gui.MainFrame;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Opens the plug-in's dialogs from the Help menu of a main frame (needs a display, e.g. Xvfb), runs scripts in the
 * debug dialog and reads the extensions table with its license button.
 */
public class PythonDialogsGuiTest {

	/**
	 * Set once in start(): item 0 opens the debug dialog and item 1 the extensions dialog.
	 */
	static JMenu help;

	@BeforeAll
	static void start() throws Exception {
		// A MainFrame cannot be shown on a headless JVM, so every test in the class is skipped
		// there.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		// a second extension "Extra" that depends on the demo
		Files.createDirectories(PelTestSupport.EXTENSIONS);
		// String.replace is literal, so each substring must occur exactly in the demo's
		// extension.json; if one is missing, the field stays unchanged. The license replacement
		// also appends the dependency on demo 1.0.0 or later.
		PelTestSupport.zip(PelTestSupport.DEMO_SOURCES, PelTestSupport.EXTENSIONS.resolve("extra.zip"), Map.of("extension.json",
				Files.readString(PelTestSupport.DEMO_SOURCES.resolve("extension.json"))
						.replace("\"namespace\": \"demo\"", "\"namespace\": \"extra\"").replace("\"name\": \"Demo\"", "\"name\": \"Extra\"")
						.replace("\"license\": \"MIT\"", "\"license\": \"Apache-2.0\", \"dependencies\": [{\"name\": \"demo\", \"min_version\": \"1.0.0\"}]")));
		PelTestSupport.startPlugin(Map.of());
		// Both extensions must be READY before the GUI is built, so the table later shows exactly
		// two Ready rows.
		PelTestSupport.await(() -> PythonExtensionRegistry.INSTANCE.getAllExtensions().size() == 2 && PythonExtensionRegistry.INSTANCE
				.getAllExtensions().stream().allMatch(e -> e.getCurrentState() == ExtensionState.READY));
		// invokeAndWait builds the frame on the event thread and publishes help before start()
		// returns.
		SwingUtilities.invokeAndWait(() -> {
			MainFrame frame = new MainFrame();
			PluginInitPythonExtensionLoader.initGui(frame);
			frame.setVisible(true);
			help = frame.getHelpMenu();
		});
	}

	@Test
	void debugDialogRunsScripts() throws Exception {
		assertEquals("Python Extension Loader Debug...", help.getItem(0).getText());
		// The click is queued rather than run with invokeAndWait, so the test thread is not
		// blocked while the dialog is open; window() then polls for it.
		SwingUtilities.invokeLater(help.getItem(0)::doClick);
		JDialog debug = (JDialog) window(w -> w instanceof PythonSDKDebugDialog);
		assertEquals("Python Extension Loader Debug", debug.getTitle());
		RSyntaxTextArea script = find(debug, RSyntaxTextArea.class, a -> true).get(0);
		assertTrue(script.getText().startsWith("import platform"), script.getText());
		JButton run = find(debug, JButton.class, b -> "Run".equals(b.getText())).get(0);
		// RSyntaxTextArea extends JTextArea, so the editor must be excluded to get the output
		// area.
		JTextArea out = find(debug, JTextArea.class, a -> !(a instanceof RSyntaxTextArea)).get(0);
		// The status label is found by its initial single-space text, so this lookup has to happen
		// before any run changes it.
		JLabel info = find(debug, JLabel.class, l -> " ".equals(l.getText())).get(0);

		SwingUtilities.invokeAndWait(() -> {
			script.setText("print(1+1)");
			run.doClick();
		});
		// The run finishes off the test thread, so this polls until the output is exactly "2\n",
		// the status reports exit code 0, and Run is enabled again.
		PelTestSupport.await(() -> out.getText().equals("2\n") && info.getText().startsWith("Script exited with code 0")
				&& run.isEnabled());

		// an empty snippet submits nothing and clears nothing, and leaves the editor and action enabled
		String infoText = info.getText();
		SwingUtilities.invokeAndWait(() -> {
			script.setText("   \n  ");
			run.doClick();
		});
		// These checks run right after the click without polling, so the blank-script path must
		// return before touching output or status.
		assertEquals("2\n", out.getText());
		assertEquals(infoText, info.getText());
		assertTrue(script.isEnabled() && run.isEnabled());
		SwingUtilities.invokeAndWait(debug::dispose);
	}

	@Test
	void extensionsDialogListsExtensionsAndShowsLicense() throws Exception {
		assertEquals("Python Extensions...", help.getItem(1).getText());
		SwingUtilities.invokeLater(help.getItem(1)::doClick);
		JDialog dialog = (JDialog) window(w -> w instanceof PythonExtensionsDialog);
		assertEquals("Python Extensions", dialog.getTitle());
		JTable table = find(dialog, JTable.class, t -> true).get(0);
		List<String> rows = new ArrayList<>();
		// Renderers read the table model, so they are prepared on the event thread. Each row
		// becomes " | cell | cell ...", with a separator before every column.
		SwingUtilities.invokeAndWait(() -> {
			for (int r = 0; r < table.getRowCount(); r++) {
				StringBuilder row = new StringBuilder();
				for (int c = 0; c < table.getColumnCount(); c++) {
					row.append(" | ").append(text(table.prepareRenderer(table.getCellRenderer(r, c), r, c)));
				}
				rows.add(row.toString());
			}
		});
		assertEquals(2, rows.size(), rows.toString());
		for (String row : rows) {
			// Rows come in no fixed order, so the expected name is taken from each row's own text.
			String name = row.contains("Extra") ? "Extra" : "Demo";
			// Expected columns are: name with vendor and an HTML entity (text() strips only tags
			// and &nbsp;), state, environment with Python 3.x.y and source, license with a Show
			// button, and two action buttons.
			assertTrue(row.matches(" \\| " + name + " Lanveto &#9888; \\| Ready \\| demo-env Python: 3\\.\\d+\\.\\d+ Source: Local \\| "
					+ (name.equals("Extra") ? "Apache-2\\.0" : "MIT") + " \\[Show] \\| \\[Licenses] \\[Dependencies]"), row);
		}

		int demoRow = rows.get(0).contains("Demo") ? 0 : 1;
		AtomicReference<JButton> show = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			// Column 3 is the license cell. Starting an edit creates a live editor component whose
			// Show button can be clicked; a renderer is only painted.
			table.editCellAt(demoRow, 3);
			show.set(find((Container) table.getEditorComponent(), JButton.class, b -> true).get(0));
		});
		SwingUtilities.invokeLater(show.get()::doClick);
		// The license dialog is matched by its title, which combines the extension's name and
		// license.
		JDialog license = (JDialog) window(w -> w instanceof JDialog d && d.getTitle().equals("License of Demo (MIT)"));
		assertEquals(Files.readString(PelTestSupport.DEMO_SOURCES.resolve("LICENSE")), find(license, JTextArea.class, a -> true)
				.get(0).getText());
		SwingUtilities.invokeAndWait(license::dispose);
		SwingUtilities.invokeAndWait(dialog::dispose);
	}

	/** The texts of a rendered cell: its label without markup, then its visible labels and buttons ([text]). */
	static String text(Component comp) {
		List<String> texts = new ArrayList<>();
		if (comp instanceof JLabel l) {
			// Tags and &nbsp; become spaces, whitespace runs collapse and the ends are trimmed.
			// For example, "<html><b>Demo</b>&nbsp;X</html>" gives "Demo X".
			texts.add(l.getText().replaceAll("<[^>]*>|&nbsp;", " ").replaceAll("\\s+", " ").trim());
		}
		// Only direct children are read. The cast requires comp to be a Container, which every
		// Swing JComponent is.
		for (Component child : ((Container) comp).getComponents()) {
			if (child.isVisible() && child instanceof AbstractButton b) {
				texts.add("[" + b.getText() + "]");
			} else if (child.isVisible() && child instanceof JLabel l) {
				texts.add(l.getText());
			}
		}
		return String.join(" ", texts);
	}

	public static Window window(Predicate<Window> test) throws InterruptedException {
		AtomicReference<Window> found = new AtomicReference<>();
		// If several showing windows pass the test, the last one in Window.getWindows() order is
		// kept, because found is overwritten.
		PelTestSupport.await(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && test.test(w)) {
					found.set(w);
				}
			}
			return found.get() != null;
		});
		return found.get();
	}

	public static <T> List<T> find(Container root, Class<T> type, Predicate<T> test) {
		List<T> found = new ArrayList<>();
		// This is a depth-first, pre-order walk below root; root itself is never tested. get(0) on
		// the result is the first match in component order.
		for (Component c : root.getComponents()) {
			// The type check runs before the cast, so the predicate only ever sees instances of T.
			if (type.isInstance(c) && test.test(type.cast(c))) {
				found.add(type.cast(c));
			}
			if (c instanceof Container child) {
				found.addAll(find(child, type, test));
			}
		}
		return found;
	}
}
