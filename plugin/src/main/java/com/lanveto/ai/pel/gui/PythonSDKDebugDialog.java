/*
 * A modeless debugging dialog runs ad hoc Python snippets through the bridge on a chosen
 * registered distribution. Standard output and error stream into two tabs, and the exit code and
 * runtime appear once the run finishes. Bridge and Miniforge states are painted as lists with the
 * current entry highlighted; listeners registered in the constructor keep them current, and
 * dispose removes those listeners. A side panel runs conda channel token login and logout as
 * external processes on background threads and sets global overrides for the distribution,
 * communication mode and data exchange mode. The script history is static, so every dialog
 * instance shares it.
 */
package com.lanveto.ai.pel.gui;

import com.lanveto.ai.pel.distribution.PythonDistribution;
import com.lanveto.ai.pel.distribution.PythonDistributionHandler;
import com.lanveto.ai.pel.distribution.PythonDistributionHandlerTools;
import com.lanveto.ai.pel.miniforge.MiniforgeConfigModifier;
import com.lanveto.ai.pel.miniforge.MiniforgeHandler;
import com.lanveto.ai.pel.miniforge.MiniforgeStatus;
import com.lanveto.ai.pel.python.bridge.CommunicationMode;
import com.lanveto.ai.pel.python.bridge.DataExchangeMode;
import com.lanveto.ai.pel.python.bridge.PythonBridge;
import com.lanveto.ai.pel.python.bridge.PythonBridgeStatus;
import com.lanveto.ai.pel.python.event.PythonDistributionHandlerEventListener;
import com.lanveto.ai.pel.python.exception.MiniforgeException;
import com.lanveto.ai.pel.python.exception.PythonDistributionException;
import com.lanveto.ai.pel.python.exception.PythonDistributionNotRegisteredException;
import com.lanveto.ai.pel.python.exception.PythonDistributionRegistrationException;
import com.lanveto.ai.pel.python.exception.PythonSDKException;
import com.lanveto.ai.pel.python.exception.PythonScriptProcessingException;
import com.lanveto.ai.pel.python.exception.PythonScriptRunnerException;
import com.lanveto.ai.pel.python.listener.MiniforgeListener;
import com.lanveto.ai.pel.python.listener.PythonBridgeListener;
import com.lanveto.ai.pel.python.script.PythonCodeScript;
import com.lanveto.ai.pel.python.script.result.PythonScriptResult;
import com.lanveto.ai.pel.python.script.result.SubmissionResult;
import com.lanveto.ai.pel.python.settings.PythonDebugMode;
import com.lanveto.ai.pel.python.settings.PythonSDKSettings;
import com.lanveto.ai.pel.util.ExternalProcess;
import com.lanveto.ai.pel.util.ExternalProcessBuilder;
import com.lanveto.ai.pel.util.ExternalProcessTools;
import com.solrevex.gui.ApplicationFrame;
import com.solrevex.gui.MainFrame;
import com.solrevex.gui.SolreVexGUI;
import com.solrevex.gui.flow.processrendering.draw.ProcessDrawer;
import com.solrevex.gui.look.Colors;
import com.solrevex.gui.tools.ExtendedJScrollPane;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ResourceAction;
import com.solrevex.gui.tools.SwingTools;
import com.solrevex.gui.tools.components.LinkLocalButton;
import com.solrevex.gui.tools.dialogs.ButtonDialog;
import com.solrevex.settings.Settings;
import com.solrevex.tools.FontTools;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.SecurityTools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

/**
 * Debugging dialog for the {@link PythonBridge}.
 */
public final class PythonSDKDebugDialog extends ButtonDialog {
	private static final String TOGGLE_ACTION_I18N_KEY = "python_bundle_debug.toggle_debug_mode";
	/**
	 * Loaded once when the class initializes, from a classpath resource. If anything fails, a
	 * one-line print script is used instead, so the field is never null.
	 */
	private static final String EXAMPLE_SCRIPT;

	static {
		String exampleScript;
		try (InputStream scriptStream = PythonDistributionHandler.class.getResourceAsStream(
				"/com/lanveto/extension/resources/scripts/examples/hello.py")) {
			// getResourceAsStream returns null for a missing resource. Throwing here sends that
			// case into the same catch as read errors, so it also gets the warning and the
			// fallback.
			if (scriptStream == null) {
				throw new NullPointerException();
			}
			byte[] bytes = scriptStream.readAllBytes();
			exampleScript = new String(bytes, StandardCharsets.UTF_8);
		} catch (Exception e) {
			LogService.getRoot().log(Level.WARNING, "Failed to load example script, using fallback.", e);
			exampleScript = "print('Greetings from Altair!')";
		}
		EXAMPLE_SCRIPT = exampleScript;
	}

	private static final int ELEMENT_HEIGHT = 20;
	private static final int ELEMENT_WIDTH = 125;

	/**
	 * One ELEMENT_HEIGHT row is reserved per enum constant, matching the paint loop that draws row
	 * i at y = i * 20. For example, three constants give a 125 x 60 pixel panel.
	 */
	private static final Dimension BRIDGE_STATUS_DIMENSION = new Dimension(ELEMENT_WIDTH,
			PythonBridgeStatus.values().length * ELEMENT_HEIGHT);

	private static final Dimension MINIFORGE_STATUS_DIMENSION = new Dimension(ELEMENT_WIDTH,
			MiniforgeStatus.values().length * ELEMENT_HEIGHT);

	private static final Font OPEN_SANS = FontTools.getFont("Open Sans", Font.PLAIN, 14);
	/**
	 * Caps SCRIPT_HISTORY; addToScriptHistory trims the oldest entries before appending, so the
	 * list never exceeds this size.
	 */
	private static final int MAX_HISTORY = 10;
	/**
	 * Static, so the history outlives a closed dialog and is shared by every instance. It is
	 * ordered oldest first and newest last.
	 */
	private static final List<String> SCRIPT_HISTORY = new LinkedList<>();

	/**
	 * The box is backed by model, which the distribution listener changes directly as
	 * distributions are registered and unregistered.
	 */
	private final JComboBox<PythonDistribution> distributionBox;
	private final DefaultComboBoxModel<PythonDistribution> model;
	private final RSyntaxTextArea scriptArea;
	private final ResourceAction submitAction;
	private final JTabbedPane resultTabbedPane;
	private final JTextArea resultAreaOut;
	private final JTextArea resultAreaErr;
	private final JLabel infoLabel;
	/**
	 * A single popup that the history button clears and refills each time it is clicked.
	 */
	private final JPopupMenu historyMenu = new JPopupMenu();
	private final LinkLocalButton historyPopupButton;
	private final PythonBridgeListener bridgeListener;
	private final PythonDistributionHandlerEventListener distributionListener;
	private final MiniforgeListener miniforgeListener;

	/**
	 * Written by listener callbacks and read in paintComponent. volatile makes the latest value
	 * visible to the painting thread. Both fields start as null, so no row is highlighted until
	 * the first status callback.
	 */
	private volatile PythonBridgeStatus bridgeStatus;
	private volatile MiniforgeStatus miniforgeStatus;

	private PythonSDKDebugDialog() {
		// Modeless, so the main window stays usable while the dialog is open. createDebugAction
		// builds a new instance on each use.
		super(ApplicationFrame.getApplicationFrame(), "python_bundle_debug_dialog", ModalityType.MODELESS);
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridy = 0;
		gbc.gridx = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		JPanel mainPanel = new JPanel(new GridBagLayout());
		// Both channel buttons are created before any panel is built because the action listeners
		// and the Miniforge listener at the end of the constructor all enable and disable them.
		JButton condaChannelLoginButton = new JButton(SwingTools.createIcon("16/" + "log_in.png"));
		JButton condaChannelLogoutButton = new JButton(SwingTools.createIcon("16/" + "log_out.png"));

		{
			// script text field
			gbc.weightx = 1;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			// The text/python document gives Python syntax highlighting. The 8 x 10 size is only
			// the preferred size, and the horizontal fill stretches the editor across the dialog.
			scriptArea = new RSyntaxTextArea(new RSyntaxDocument("text/python"), "", 8, 10);
			scriptArea.setText(EXAMPLE_SCRIPT);
			JScrollPane scrollPane = new ExtendedJScrollPane(scriptArea);
			scrollPane.setBorder(null);
			mainPanel.add(scrollPane, gbc);

			// submit button
			JPanel submitPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			gbc.gridy++;
			gbc.anchor = GridBagConstraints.EAST;
			gbc.weightx = 0;
			gbc.fill = GridBagConstraints.NONE;
			submitAction = new ResourceAction("python_bundle_debug.submit") {
				@Override
				public void loggedActionPerformed(final ActionEvent e) {
					// Editing and submission are switched off first so the button or Ctrl+Enter
					// cannot start a second run. They come back on after an empty script, after a
					// submission failure, or in awaitResult's finally block once the run
					// completes.
					scriptArea.setEnabled(false);
					submitAction.setEnabled(false);

					// The trimmed text is both submitted and stored. "x" and "x " therefore count
					// as the same history entry.
					String script = scriptArea.getText().trim();
					if(script.isEmpty()) {
						scriptArea.setEnabled(true);
						submitAction.setEnabled(true);
						return;
					}

					// The label and both output areas are cleared so output from an earlier run
					// does not mix with this one.
					infoLabel.setForeground(Colors.TEXT_FOREGROUND);
					infoLabel.setText(" ");
					resultAreaOut.setText( "");
					resultAreaErr.setText("");

					// History is recorded before submitting, so a script that fails to submit
					// still appears in the menu. The history button is enabled because the list
					// can no longer be empty.
					addToScriptHistory(script);
					historyPopupButton.setEnabled(true);
					try {
						// The consumers may be called off the Swing thread. Wrapping each append
						// in invokeLater keeps text area updates on the event dispatch thread and
						// in call order.
						Consumer<String> logConsumer = l -> SwingUtilities.invokeLater(() -> {
							resultAreaOut.append(l + "\n");
						});
						Consumer<String> errConsumer = l -> SwingUtilities.invokeLater(() -> {
							resultAreaErr.append(l + "\n");
						});
						// submitScript returns straight away with a future. awaitResult attaches
						// completion handling instead of blocking the event thread until the
						// script ends.
						SubmissionResult result = PythonSDKDebugDialog.submitScript(distributionBox.getItemAt(
								distributionBox.getSelectedIndex()), script, logConsumer, errConsumer);
						PythonSDKDebugDialog.this.awaitResult(result.getSubmissionFuture());
					} catch (PythonDistributionException | PythonScriptRunnerException ex) {
						LogService.getRoot().log(Level.WARNING, "Failed to submit script", ex);
						infoLabel.setForeground(Color.RED);
						infoLabel.setText(ex.getMessage());
						scriptArea.setEnabled(true);
						submitAction.setEnabled(true);
					}
				}
			};
			JButton submitButton = new JButton(submitAction);
			// Ctrl+Enter in the editor fires the same submitAction, so disabling the action
			// disables the shortcut as well.
			scriptArea.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.CTRL_DOWN_MASK), "run");
			scriptArea.getActionMap().put("run", submitAction);

			historyPopupButton = new LinkLocalButton(new ResourceAction("python_bundle_debug.show_history", MAX_HISTORY) {
				@Override
				public void loggedActionPerformed(final ActionEvent e) {
					// The menu is rebuilt from the shared history on every click, so it also shows
					// scripts submitted from other dialog instances. Choosing an item only
					// replaces the editor text; it does not run the script.
					historyMenu.removeAll();
					SCRIPT_HISTORY.forEach(script -> {
						JMenuItem histItem = new JMenuItem(script);
						histItem.addActionListener(event -> scriptArea.setText(script));
						historyMenu.add(histItem);
					});
					// The menu is shown only when it is closed and has entries. It opens just
					// below the button, overlapping it by one pixel.
					if (!historyMenu.isVisible() && !SCRIPT_HISTORY.isEmpty()) {
						historyMenu.show(historyPopupButton, 0, historyPopupButton.getHeight() - 1);
						historyMenu.requestFocusInWindow();
					}
				}
			});
			// The initial state comes from the shared history, so a reopened dialog enables the
			// button if earlier scripts exist.
			historyPopupButton.setEnabled(!SCRIPT_HISTORY.isEmpty());

			// select distribution box
			String distTT = "Select the distribution to use for the test script in this dialog.";
			JLabel distLabel = new JLabel("Select Distribution:");
			distLabel.setToolTipText(distTT);
			model = new DefaultComboBoxModel<>();
			distributionBox = new JComboBox<>(model);
			distributionBox.setRenderer(new PythonDistributionListRenderer());
			distributionBox.setToolTipText(distTT);
			submitPanel.add(distLabel);
			submitPanel.add(distributionBox);
			submitPanel.add(historyPopupButton);
			submitPanel.add(submitButton);
			mainPanel.add(submitPanel, gbc);

			// status label
			gbc.gridy++;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.weightx = 1;
			infoLabel = new JLabel(" ");
			mainPanel.add(infoLabel, gbc);

			// result text area
			resultAreaOut = new JTextArea(1, 10);
			resultAreaOut.setEditable(false);
			resultAreaOut.setFont(new Font("Consolas", Font.PLAIN, 12));
			JScrollPane scrollPaneOut = new ExtendedJScrollPane(resultAreaOut);
			scrollPaneOut.setBorder(null);

			resultAreaErr = new JTextArea(1, 10);
			resultAreaErr.setEditable(false);
			resultAreaErr.setFont(new Font("Consolas", Font.PLAIN, 12));
			resultAreaErr.setForeground(Color.RED);
			JScrollPane scrollPaneErr = new ExtendedJScrollPane(resultAreaErr);
			scrollPaneErr.setBorder(null);

			// Tab 0 is standard out and tab 1 is standard error. awaitResult selects tabs by these
			// indexes, so reordering the tabs means changing it too.
			resultTabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
			resultTabbedPane.addTab("Standard Out", scrollPaneOut);
			resultTabbedPane.addTab("Standard Err", scrollPaneErr);
			gbc.gridy++;
			// weighty 1 with both-way fill lets the result tabs take all extra vertical space,
			// while the script editor, with weighty 0, keeps its preferred height.
			gbc.weighty = 1;
			gbc.fill = GridBagConstraints.BOTH;
			mainPanel.add(resultTabbedPane, gbc);
		}

		JPanel statusPanel = new JPanel(new GridBagLayout());
		GridBagConstraints sGbc = new GridBagConstraints();

		// Python Bridge Status
		JLabel bridgeStatusLabel = new JLabel("Python Bridge Status:");
		sGbc.gridy = 0;
		sGbc.gridx = 0;
		sGbc.insets = new Insets(5, 0, 5, 0);
		sGbc.anchor = GridBagConstraints.NORTHWEST;
		statusPanel.add(bridgeStatusLabel, sGbc);

		JPanel bridgePaintPanel = new JPanel() {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setRenderingHints(ProcessDrawer.HI_QUALITY_HINTS);
				// counter is the row index of each constant. The current status's row is filled
				// first, then every name is drawn with its baseline at 15 + i * 20 so the text
				// sits inside its 20-pixel row. For example, the third constant is filled from y
				// 40 to 60 and its text baseline is at 55.
				int counter = 0;
				for (PythonBridgeStatus status : PythonBridgeStatus.values()) {
					if (status == bridgeStatus) {
						// The previous paint is restored after the fill so the status name is
						// drawn in the normal colour, not the highlight colour.
						Paint prevPaint = g2.getPaint();
						g2.setPaint(getBridgeStatusPaint(status));
						g2.fillRect(0, counter * ELEMENT_HEIGHT, getWidth(), ELEMENT_HEIGHT);
						g2.setPaint(prevPaint);
					}
					g2.setFont(OPEN_SANS);
					String name = status.name();
					g2.drawString(name, 5, 15 + counter * ELEMENT_HEIGHT);
					counter++;
				}
				// g.create() made a copy, so disposing it releases only the copy and leaves the
				// caller's Graphics untouched.
				g2.dispose();
			}
		};
		bridgePaintPanel.setMinimumSize(BRIDGE_STATUS_DIMENSION);
		bridgePaintPanel.setPreferredSize(BRIDGE_STATUS_DIMENSION);
		sGbc.gridy++;
		sGbc.weightx = 1;
		sGbc.weighty = 1;
		sGbc.fill = GridBagConstraints.BOTH;
		statusPanel.add(bridgePaintPanel, sGbc);

		// Miniforge Status
		JLabel miniforgeStatusLabel = new JLabel("Miniforge Status:");
		sGbc.gridy++;
		sGbc.weightx = 0;
		sGbc.weighty = 0;
		sGbc.fill = GridBagConstraints.NONE;
		sGbc.insets = new Insets(15, 0, 5, 0);
		statusPanel.add(miniforgeStatusLabel, sGbc);

		JPanel miniforgePaintPanel = new JPanel() {
			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setRenderingHints(ProcessDrawer.HI_QUALITY_HINTS);
				int counter = 0;
				// Same row layout and highlighting as the bridge panel, here over the
				// MiniforgeStatus constants and the miniforgeStatus field.
				for (MiniforgeStatus status : MiniforgeStatus.values()) {
					if (status == miniforgeStatus) {
						Paint prevPaint = g2.getPaint();
						g2.setPaint(getMiniforgeStatusPaint(status));
						g2.fillRect(0, counter * ELEMENT_HEIGHT, getWidth(), ELEMENT_HEIGHT);
						g2.setPaint(prevPaint);
					}
					g2.setFont(OPEN_SANS);
					String name = status.name();
					g2.drawString(name, 5, 15 + counter * ELEMENT_HEIGHT);
					counter++;
				}
				g2.dispose();
			}
		};
		miniforgePaintPanel.setMinimumSize(MINIFORGE_STATUS_DIMENSION);
		miniforgePaintPanel.setPreferredSize(MINIFORGE_STATUS_DIMENSION);
		sGbc.gridy++;
		sGbc.weightx = 1;
		sGbc.weighty = 1;
		sGbc.fill = GridBagConstraints.BOTH;
		sGbc.insets = new Insets(5, 0, 5, 0);
		statusPanel.add(miniforgePaintPanel, sGbc);

		JPanel leftPanel = new JPanel(new GridBagLayout());
		GridBagConstraints lGbc = new GridBagConstraints();
		lGbc.gridy = 0;
		lGbc.gridx = 0;
		lGbc.anchor = GridBagConstraints.NORTHWEST;
		lGbc.weightx = 1;
		lGbc.fill = GridBagConstraints.HORIZONTAL;
		lGbc.insets = new Insets(5, 5, 15, 15);
		leftPanel.add(statusPanel, lGbc);

		{
			// conda channel auth
			String condaChannelAuthTT = "<html>Manage token authentication for private conda channels.<br/>" +
					"This can e.g. be used to authenticate to channels for internal dev builds of the Devkit package." +
					"</html> ";
			JLabel condaChannelAuthLabel = new JLabel("Conda Channel Authentication:");
			condaChannelAuthLabel.setToolTipText(condaChannelAuthTT);
			lGbc.gridy = lGbc.gridy + 1;
			lGbc.weightx = 0;
			lGbc.weighty = 0;
			lGbc.anchor = GridBagConstraints.WEST;
			lGbc.fill = GridBagConstraints.NONE;
			lGbc.insets = new Insets(5, 5, 5, 5);
			leftPanel.add(condaChannelAuthLabel, lGbc);

			// conda channel auth login
			condaChannelLoginButton.setToolTipText("Log into a conda channel via token.");
			condaChannelLoginButton.addActionListener(e -> {
				// StringUtils.isBlank also treats null as blank, so a cancelled or empty channel
				// or token aborts before any background work starts.
				String channel = SwingTools.showInputDialog("pel.debug.debug_channel_login.channel", "");
				if (StringUtils.isBlank(channel)) {
					return;
				}
				String token = SwingTools.showInputDialog("pel.debug.debug_channel_login.token", "");
				if (StringUtils.isBlank(token)) {
					return;
				}
				// Runs on a ProgressThread because the conda commands wait for external processes,
				// up to minutes for an install. Steps: ensure conda-auth is installed, prepend the
				// channel to the config, then log in with the token. A failure at any step skips
				// the remaining steps and is only logged.
				ProgressThread pt = new ProgressThread("pel.debug_channel_login.login") {
					@Override
					public void run() {
						// Both buttons stay disabled while the commands run. The finally block
						// re-enables them whatever the outcome.
						condaChannelLoginButton.setEnabled(false);
						condaChannelLogoutButton.setEnabled(false);
						try {
							if (!isCondaAuthPackageInstalled()) {
								installCondaAuth();
							}
							addChannel(channel);
							logIntoChannel(channel, token);
						} catch (MiniforgeException ex) {
							LogService.getRoot().log(Level.WARNING, ex, () -> String.format("FAILURE: FAILED LOGGING INTO CONDA CHANNEL (%s)!",
									channel));
						} finally {
							condaChannelLoginButton.setEnabled(true);
							condaChannelLogoutButton.setEnabled(true);
						}
					}
				};
				pt.addDependency("pel.debug_channel_login.login", "pel.debug_channel_login.logout");
				pt.setIndeterminate(true);
				pt.start();
			});
			lGbc.gridy = lGbc.gridy + 1;
			lGbc.insets = new Insets(5, 5, 5, 5);
			leftPanel.add(condaChannelLoginButton, lGbc);

			// conda channel auth logout
			condaChannelLogoutButton.setToolTipText("Log out of a conda channel.");
			condaChannelLogoutButton.addActionListener(e -> {
				String channel = SwingTools.showInputDialog("pel.debug.debug_channel_logout.channel", "");
				if (StringUtils.isBlank(channel)) {
					return;
				}
				ProgressThread pt = new ProgressThread("pel.debug_channel_login.logout") {
					@Override
					public void run() {
						condaChannelLoginButton.setEnabled(false);
						condaChannelLogoutButton.setEnabled(false);
						try {
							// Logout also needs the conda-auth command, hence the same install
							// check. It then undoes login in reverse: remove the channel from the
							// config, then log out.
							if (!isCondaAuthPackageInstalled()) {
								installCondaAuth();
							}
							removeChannel(channel);
							logOutOfChannel(channel);
						} catch (MiniforgeException ex) {
							LogService.getRoot().log(Level.WARNING, ex, () -> String.format("FAILURE: " +
									"FAILED LOGGING OUT OF CONDA CHANNEL (%s)!", channel));
						} finally {
							condaChannelLoginButton.setEnabled(true);
							condaChannelLogoutButton.setEnabled(true);
						}
					}
				};
				pt.addDependency("pel.debug_channel_login.logout", "pel.debug_channel_login.login");
				pt.setIndeterminate(true);
				pt.start();
			});
			lGbc.anchor = GridBagConstraints.EAST;
			lGbc.insets = new Insets(5, 5, 5, 15);
			leftPanel.add(condaChannelLogoutButton, lGbc);

			// distribution override
			String distOverrideTT = "<html>Override the Python distribution used by operators:<br/>" +
					"Select the root folder of a Python distribution on disk which is then used for every Python operator execution." +
					"<br/></html> ";
			JLabel overrideDistLabel = new JLabel("Override Distribution:");
			overrideDistLabel.setToolTipText(distOverrideTT);
			lGbc.gridy = lGbc.gridy + 1;
			lGbc.weightx = 0;
			lGbc.weighty = 0;
			lGbc.fill = GridBagConstraints.NONE;
			lGbc.anchor = GridBagConstraints.WEST;
			lGbc.insets = new Insets(5, 5, 5, 5);
			leftPanel.add(overrideDistLabel, lGbc);

			// distribution override set and remove buttons
			JButton delButton = new JButton(SwingTools.createIcon("16/" + "delete.png"));
			JButton chooserButton = new JButton(SwingTools.createIcon("16/" + "folder_open.png"));
			chooserButton.setToolTipText(distOverrideTT);
			chooserButton.addActionListener(e -> {
				File directory = SwingTools.chooseFile(SolreVexGUI.getMainFrame(), null, true, true, null);
				// Only an existing directory triggers registration. Cancelling, which yields null,
				// or picking a non-directory does nothing.
				if (directory != null && directory.isDirectory()) {
					ProgressThread pt = new ProgressThread("pel.debug_override_dist") {
						@Override
						public void run() {
							chooserButton.setEnabled(false);
							delButton.setEnabled(false);
							try {
								LogService.getRoot().log(Level.INFO, "TRY SETTING GLOBAL PYTHON DISTRIBUTION OVERRIDE...");
								// Registration runs on the background thread. A failure is only
								// logged, and both override buttons are re-enabled in finally.
								PythonDistributionHandlerTools.registerPythonDistributionOverride(directory.toPath());
								LogService.getRoot().log(Level.INFO, "SUCCESS: SET GLOBAL PYTHON DISTRIBUTION OVERRIDE!");
							} catch (PythonDistributionRegistrationException ex) {
								LogService.getRoot().log(Level.WARNING, "FAILURE: FAILED SETTING GLOBAL PYTHON " +
										"DISTRIBUTION OVERRIDE!", ex);
							} finally {
								chooserButton.setEnabled(true);
								delButton.setEnabled(true);
							}
						}
					};
					pt.addDependency("pel.debug_override_dist");
					pt.setIndeterminate(true);
					pt.start();
				}
			});
			lGbc.gridy = lGbc.gridy + 1;
			lGbc.insets = new Insets(5, 5, 5, 5);
			leftPanel.add(chooserButton, lGbc);

			// remove override
			delButton.setToolTipText("Remove override of the Python distribution used by operators.");
			delButton.addActionListener(e -> {
				// Runs directly on the event thread. Removing an override that was never set is
				// logged at INFO and otherwise ignored.
				LogService.getRoot().log(Level.INFO, "TRY REMOVING GLOBAL PYTHON DISTRIBUTION OVERRIDE...");
				try {
					PythonDistributionHandlerTools.unregisterPythonDistributionOverride();
					LogService.getRoot().log(Level.INFO, "SUCCESS: REMOVED GLOBAL PYTHON DISTRIBUTION OVERRIDE!");
				} catch (PythonDistributionNotRegisteredException ex) {
					LogService.getRoot().log(Level.INFO, "PYTHON DISTRIBUTION OVERRIDE WAS NOT SET BEFORE");
				}
			});
			lGbc.anchor = GridBagConstraints.EAST;
			lGbc.insets = new Insets(5, 5, 5, 15);
			leftPanel.add(delButton, lGbc);

			// Communication mode override
			String commModeTT = "<html>Select the communication mode that should be enforced for every Python operator execution.<br/>" +
					"Might cause failures if selected distribution does not support it!</html>";
			JLabel overrideCommModeLabel = new JLabel("Override Communication Mode:");
			overrideCommModeLabel.setToolTipText(commModeTT);
			lGbc.gridy = lGbc.gridy + 1;
			lGbc.insets = new Insets(15, 5, 5, 5);
			lGbc.anchor = GridBagConstraints.WEST;
			leftPanel.add(overrideCommModeLabel, lGbc);

			// The choices are the enum constant names with "None" inserted at index 0. Selecting
			// "None" clears the setting by storing null.
			List<String> commModes = Arrays.stream(CommunicationMode.values())
					.map(Enum::name)
					.collect(Collectors.toList());
			String none = "None";
			commModes.add(0, none);

			JComboBox<String> commModeOverrideComboBox = new JComboBox<>(commModes.toArray(String[]::new));
			CommunicationMode curValCommMode = PythonSDKSettings.getGlobalCommunicationModeOverride();
			String currentValueCommMode;
			if(curValCommMode == null) {
				currentValueCommMode = none;
			} else {
				currentValueCommMode = curValCommMode.name();
			}
			// The current override is selected before the item listener is attached, so setting up
			// the box does not write the setting back.
			commModeOverrideComboBox.setSelectedItem(currentValueCommMode);
			commModeOverrideComboBox.setToolTipText(commModeTT);
			commModeOverrideComboBox.addItemListener(e -> {
				// A selection change also fires a DESELECTED event for the previous item. Only the
				// SELECTED event stores a value, so each change writes once.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					String override = String.valueOf(e.getItem());
					LogService.getRoot().log(Level.INFO, "Set Communication Mode override to : " + override);
					if (none.equals(override)) {
						Settings.setSetting("python_sdk.communication_mode.override", null);
					} else {
						Settings.setSetting("python_sdk.communication_mode.override", override);
					}
				}
			});
			lGbc.gridy = lGbc.gridy + 1;
			lGbc.weightx = 1;
			lGbc.fill = GridBagConstraints.HORIZONTAL;
			lGbc.insets = new Insets(5, 5, 5, 15);
			leftPanel.add(commModeOverrideComboBox, lGbc);

			// Data Exchange override
			String dataExModeTT = "<html>Select the data exchange mode that should be enforced for every Python operator execution.<br/>" +
					"Might cause failures if selected distribution does not support it!</html>";
			JLabel overrideDataExModeLabel = new JLabel("Override Data Exchange Mode:");
			overrideDataExModeLabel.setToolTipText(dataExModeTT);
			lGbc.anchor = GridBagConstraints.WEST;
			lGbc.gridy = lGbc.gridy + 1;
			leftPanel.add(overrideDataExModeLabel, lGbc);

			List<String> dataExModes = Arrays.stream(DataExchangeMode.values())
					.map(Enum::name)
					.collect(Collectors.toList());
			// Same "None" sentinel at index 0, so clearing works the same way as for the
			// communication mode.
			dataExModes.add(0, none);

			JComboBox<String> dataExModeOverrideComboBox = new JComboBox<>(dataExModes.toArray(String[]::new));
			DataExchangeMode curValDataEx = PythonSDKSettings.getGlobalDataExchangeModeOverride();
			String currentValueDataEx;
			if(curValDataEx == null) {
				currentValueDataEx = none;
			} else {
				currentValueDataEx = curValDataEx.name();
			}
			dataExModeOverrideComboBox.setSelectedItem(currentValueDataEx);
			dataExModeOverrideComboBox.setToolTipText(dataExModeTT);
			dataExModeOverrideComboBox.addItemListener(e -> {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					String override = String.valueOf(e.getItem());
					LogService.getRoot().log(Level.INFO, "Set Data Exchange Mode override to : " + override);
					if (none.equals(override)) {
						Settings.setSetting("python_sdk.data_exchange_mode.override", null);
					} else {
						Settings.setSetting("python_sdk.data_exchange_mode.override", override);
					}
				}
			});
			lGbc.gridy = lGbc.gridy + 1;
			lGbc.weightx = 1;
			lGbc.fill = GridBagConstraints.HORIZONTAL;
			lGbc.insets = new Insets(5, 5, 5, 15);
			leftPanel.add(dataExModeOverrideComboBox, lGbc);

			lGbc.gridy = lGbc.gridy + 1;
			lGbc.weightx = 0;
			lGbc.weighty = 1;
			lGbc.fill = GridBagConstraints.VERTICAL;
			// A filler in the last row with weighty 1 pushes all rows above it to the top of the
			// left panel.
			leftPanel.add(Box.createVerticalBox(), lGbc);
		}

		JPanel parentPanel = new JPanel(new BorderLayout());
		parentPanel.add(leftPanel, BorderLayout.WEST);
		parentPanel.add(mainPanel, BorderLayout.CENTER);

		// The name and icon from the constructor arguments are replaced right away by values built
		// from the current debug mode setting.
		ResourceAction toggleAction = new ResourceAction(TOGGLE_ACTION_I18N_KEY,
				PythonDebugMode.NONE.name().toLowerCase()) {
			@Override
			protected void loggedActionPerformed(final ActionEvent e) {
				PythonDebugMode debugModeNewSetting;
				// Cycles NONE to OPERATOR to ALL and back to NONE. The default branch also yields
				// NONE, so any other value resets the cycle.
				switch (PythonSDKSettings.getDebugMode()) {
					case NONE:
						debugModeNewSetting = PythonDebugMode.OPERATOR;
						break;
					case OPERATOR:
						debugModeNewSetting = PythonDebugMode.ALL;
						break;
					case ALL:
					default:
						debugModeNewSetting = PythonDebugMode.NONE;
						break;
				}
				// The setting is written, then updateSettings reloads it so the name and icon
				// helpers read the new mode. If the reload throws, the name and icon are left
				// unchanged.
				Settings.setSetting("altair-library", "pysdk.debugMode", debugModeNewSetting.name());
				try {
					PythonSDKSettings.updateSettings();
					this.putValue(Action.NAME, createNameForDebugToggle());
					this.putValue(Action.LARGE_ICON_KEY, createIconForDebugToggle());
				} catch (PythonSDKException ex) {
					LogService.getRoot().log(Level.WARNING, "Cannot change debug mode", ex);
				}
			}
		};
		toggleAction.putValue(Action.NAME, createNameForDebugToggle());
		toggleAction.putValue(Action.LARGE_ICON_KEY, createIconForDebugToggle());
		layoutDefault(parentPanel, 9, new JButton(toggleAction), makeCloseButton());
		// Only READY enables submission; NOT_READY and ERROR disable it. statusChanged stores the
		// status and repaints the status panel on the event thread.
		this.bridgeListener = new PythonBridgeListener() {
			@Override
			public void bridgeReady() {
				submitAction.setEnabled(true);
				statusChanged(PythonBridgeStatus.READY);
			}

			@Override
			public void bridgeNotReady() {
				submitAction.setEnabled(false);
				statusChanged(PythonBridgeStatus.NOT_READY);
			}

			@Override
			public void bridgeError() {
				submitAction.setEnabled(false);
				statusChanged(PythonBridgeStatus.ERROR);
			}

			private void statusChanged(PythonBridgeStatus newStatus) {
				bridgeStatus = newStatus;
				SwingTools.invokeLater(bridgePaintPanel::repaint);
			}
		};
		PythonBridge.INSTANCE.addBridgeListener(bridgeListener);
		// Keeps the combo model in step with the handler: registered distributions are appended,
		// unregistered ones removed, and other event types ignored.
		this.distributionListener = (event, pyDist) -> {
			switch (event.getEventType()) {
				case PYTHON_DISTRIBUTION_REGISTERED:
					model.addElement(pyDist);
					break;
				case PYTHON_DISTRIBUTION_UNREGISTERED:
					model.removeElement(pyDist);
					break;
				default:
					break;
			}
		};
		// Distributions already registered are added first. The first one is selected so a submit
		// has a target; with an empty model the selected index stays at -1.
		List<PythonDistribution> registeredDistributions = PythonDistributionHandler.INSTANCE.getRegisteredDistributions();
		model.addAll(registeredDistributions);
		if (!registeredDistributions.isEmpty()) {
			distributionBox.setSelectedIndex(0);
		}
		PythonDistributionHandler.INSTANCE.addEventListener(distributionListener);
		miniforgeListener = new MiniforgeListener() {

			@Override
			public void miniforgeStatusChanged(final MiniforgeStatus newStatus) {
				statusChanged(newStatus);
			}

			private void statusChanged(MiniforgeStatus newStatus) {
				miniforgeStatus = newStatus;
				SwingTools.invokeLater(miniforgePaintPanel::repaint);
				// Any status other than READY disables both channel buttons, and READY enables them
				// again.
				condaChannelLoginButton.setEnabled(newStatus == MiniforgeStatus.READY);
				condaChannelLogoutButton.setEnabled(newStatus == MiniforgeStatus.READY);
			}
		};
		MiniforgeHandler.INSTANCE.addMiniforgeListener(miniforgeListener);
	}

	/**
	 * Listeners are removed before super.dispose so the shared handlers stop calling into this
	 * dialog's components. Any exception is logged, so super.dispose still runs.
	 */
	@Override
	public void dispose() {
		try {
			PythonBridge.INSTANCE.removeBridgeListener(bridgeListener);
			PythonDistributionHandler.INSTANCE.removeEventListener(distributionListener);
			MiniforgeHandler.INSTANCE.removeMiniforgeListener(miniforgeListener);
		} catch (Exception ex) {
			LogService.getRoot().log(Level.WARNING, "Failed to remove listener", ex);
		}
		super.dispose();
	}

	/**
	 * A resubmitted script moves to the end instead of appearing twice, and the oldest entries are
	 * dropped until there is room. For example, with ten entries A to J, adding K removes A and
	 * appends K. Resubmitting C moves it to the end and keeps the size at ten.
	 */
	private void addToScriptHistory(final String script) {
		int index = SCRIPT_HISTORY.indexOf(script);
		if (index >= 0) {
			SCRIPT_HISTORY.remove(index);
		}
		while (SCRIPT_HISTORY.size() >= MAX_HISTORY) {
			SCRIPT_HISTORY.remove(0);
		}
		SCRIPT_HISTORY.add(script);
	}

	/**
	 * whenComplete runs on whichever thread completes the future, so every UI change goes through
	 * invokeLater. On a result, the label shows the exit code and runtime, and the tab is chosen
	 * by exit code: 0 selects standard out, and anything else, such as 1, selects standard error.
	 */
	private void awaitResult(CompletableFuture<PythonScriptResult> result) {
		result.whenComplete((scriptResult, e) -> {
			try {
				if (scriptResult != null) {
					SwingTools.invokeLater(() -> infoLabel.setText(String.format("Script exited with code %d, " +
									"took %d ms",
							scriptResult.getExitCode(),
							scriptResult.getRuntimeInMs())));
					SwingTools.invokeLater(() -> resultTabbedPane.setSelectedIndex(scriptResult.getExitCode() == 0 ?
							0 : 1));
				} else if (e != null) {
					// Handling relies on getCause() of the received throwable. For a processing
					// exception, the stack trace of its own cause is shown in the error tab.
					if (e.getCause() instanceof PythonScriptProcessingException) {
						PythonScriptProcessingException processingException = (PythonScriptProcessingException) e.getCause();
						Throwable rootCause = processingException.getCause();
						SwingTools.invokeLater(() -> infoLabel.setText("Script processing exception!"));
						SwingTools.invokeLater(() -> {
							resultAreaErr.setText( ExceptionUtils.getStackTrace(rootCause));
							resultTabbedPane.setSelectedIndex(1);
						});
					} else {
						SwingTools.invokeLater(() -> infoLabel.setText("Unexpected exception!"));
						SwingTools.invokeLater(() -> {
							resultAreaErr.setText("Unexpected script processing exception: " + e.getCause().getMessage());
							resultTabbedPane.setSelectedIndex(1);
						});
						LogService.getRoot().log(Level.WARNING, "Debug script error", e.getCause());
					}
				}
			} finally {
				// Whichever branch ran, the editor and the submit action are re-enabled and focus
				// returns to the editor, ending the lock taken when the script was submitted.
				SwingTools.invokeLater(() -> {
					scriptArea.setEnabled(true);
					submitAction.setEnabled(true);
					scriptArea.requestFocusInWindow();
				});
				// The script result is closed when present. On exceptional completion it is null
				// and there is nothing to close.
				Optional.ofNullable(scriptResult).ifPresent(PythonScriptResult::close);
			}
		});
	}

	/**
	 * Registers itself into the provided {@link MainFrame}'s help menu
	 *
	 * @param mainframe
	 * 		gui frame with a solidified layout with a help menu
	 */
	public static void registerInHelpMenu(final MainFrame mainframe) {
		SecurityTools.requireInternalPermission();
		mainframe.getHelpMenu().add(createDebugAction());
	}

	/**
	 * Creates a {@link ResourceAction} for this dialog.
	 *
	 * @return a new button action
	 */
	public static ResourceAction createDebugAction() {
		return new ResourceAction("debug.python_bundle") {
			@Override
			protected void loggedActionPerformed(final ActionEvent e) {
				// Each use builds a new dialog, which registers its own set of listeners; dispose
				// removes them again.
				new PythonSDKDebugDialog().setVisible(true);
			}
		};
	}

	private static SubmissionResult submitScript(final PythonDistribution pyDist, final String script,
												 final Consumer<String> logConsumer,
												 final Consumer<String> errConsumer)
			throws PythonDistributionException, PythonScriptRunnerException {
		// The script text and the two line consumers are wrapped in a PythonCodeScript. This call
		// always passes CMD_V1 as the communication mode and NETWORK as the data exchange mode.
		return PythonBridge.INSTANCE.submitScript(pyDist, new PythonCodeScript(script, logConsumer, errConsumer),
				CommunicationMode.CMD_V1,
				DataExchangeMode.NETWORK);
	}

	private static ImageIcon createIconForDebugToggle() {
		final PythonDebugMode debugModeSetting = PythonSDKSettings.getDebugMode();
		// The key combines the toggle key with the lower-cased mode. For OPERATOR it is
		// gui.action.python_bundle_debug.toggle_debug_mode.operator.icon, and its message is taken
		// as an icon name under "24/".
		final String iconKey = String.format("gui.action.%s.%s.icon", TOGGLE_ACTION_I18N_KEY, debugModeSetting.name()
				.toLowerCase());
		return SwingTools.createIcon("24/" + I18N.getGUIMessage(iconKey), false);
	}

	private static String createNameForDebugToggle() {
		final PythonDebugMode debugModeSetting = PythonSDKSettings.getDebugMode();
		// Built the same way as the icon key but ending in .label, so each debug mode has its own
		// localized button text.
		final String i18nKey = String.format("gui.action.%s.%s.label", TOGGLE_ACTION_I18N_KEY, debugModeSetting.name()
				.toLowerCase());
		return I18N.getGUIMessage(i18nKey);
	}

	private static Color getBridgeStatusPaint(final PythonBridgeStatus status) {
		String statusName = status.name();
		// Matches by substring. ERROR is checked first and NOT_READY second; any other name, for
		// example READY, falls through to teal.
		if(statusName.contains("ERROR")) {
			return Colors.PASTEL_ERROR_LIGHT;
		}
		if(statusName.contains("NOT_READY")) {
			return Colors.SOLREVEX_X_ORANGE;
		}
		return Colors.SOLREVEX_X_TEAL;
	}

	private static Color getMiniforgeStatusPaint(MiniforgeStatus status) {
		String statusName = status.name();
		// Matches names exactly. Any status missing from both the ERROR check and the set, such as
		// READY, gets teal.
		if(statusName.equals(MiniforgeStatus.ERROR.name())) {
			return Colors.PASTEL_ERROR_LIGHT;
		}
		if(Set.of("NOT_YET_INITIALIZED", "UNKNOWN", "INSTALLING", "DISABLED").contains(statusName)) {
			return Colors.SOLREVEX_X_ORANGE;
		}
		return Colors.SOLREVEX_X_TEAL;
	}


	private static void addChannel(String channel) throws MiniforgeException {
		try {
			// PREPEND puts the channel at the front of the conda channels config. Any failure is
			// wrapped in MiniforgeException, so callers handle a single type.
			MiniforgeHandler.INSTANCE.changeConfig(MiniforgeConfigModifier.PREPEND, "channels", channel);
		} catch (Exception e) {
			throw new MiniforgeException("Miniforge conda channel addition failed", e);
		}
	}


	private static void removeChannel(String channel) throws MiniforgeException {
		try {
			MiniforgeHandler.INSTANCE.changeConfig(MiniforgeConfigModifier.REMOVE, "channels", channel);
		} catch (Exception e) {
			throw new MiniforgeException("Miniforge conda channel removal failed", e);
		}
	}


	private static void logIntoChannel(String channel, String token) throws MiniforgeException {
		try {
			// Runs the Miniforge executable as "auth login <channel> --token <token>", with its
			// working directory set to the executable's folder. stdout is logged at INFO and
			// stderr at WARNING.
			String[] fullArgs = new String[]{MiniforgeHandler.INSTANCE.getMiniforgeExecutable().toString(),
					"auth",
					"login",
					channel,
					"--token",
					token
			};
			ExternalProcess result = ExternalProcessBuilder.newBuilder()
					.workingDir(MiniforgeHandler.INSTANCE.getMiniforgeExecutable().getParent())
					.outputConsumer(s -> ExternalProcessTools.logShellOutput(
							"Miniforge conda channel login", Level.INFO, s))
					.errorConsumer(err -> ExternalProcessTools.logShellOutput(
							"Miniforge conda channel login", Level.WARNING, err))
					.id("Miniforge conda channel login")
					.command(fullArgs)
					.startProcess();

			// Waits at most ten seconds. A TimeoutException, or exitValue throwing
			// IllegalThreadStateException for a process still running, ends in the generic catch
			// and becomes a MiniforgeException.
			Process process = result.getProcessFuture().get(10, TimeUnit.SECONDS);
			int exitCode = process.exitValue();
			if (exitCode != 0) {
				throw new MiniforgeException("Miniforge conda channel login failed: " + exitCode);
			}
			LogService.getRoot().log(Level.INFO, () -> String.format(
					"Miniforge conda channel login (%s) successful", channel));
		} catch (InterruptedException e) {
			// The interrupt flag is restored before wrapping, so code further up can still see
			// that the thread was interrupted.
			Thread.currentThread().interrupt();
			throw new MiniforgeException("Miniforge conda channel login failed", e);
		} catch (Exception e) {
			throw new MiniforgeException("Miniforge conda channel login failed", e);
		}
	}

	private static void logOutOfChannel(String channel) throws MiniforgeException {
		try {
			// Same process handling and ten-second wait as the login, but the command is "auth
			// logout <channel>" with no token.
			String[] fullArgs = new String[]{MiniforgeHandler.INSTANCE.getMiniforgeExecutable().toString(),
					"auth",
					"logout",
					channel
			};
			ExternalProcess result = ExternalProcessBuilder.newBuilder()
					.workingDir(MiniforgeHandler.INSTANCE.getMiniforgeExecutable().getParent())
					.outputConsumer(s -> ExternalProcessTools.logShellOutput(
							"Miniforge conda channel logout", Level.INFO, s))
					.errorConsumer(err -> ExternalProcessTools.logShellOutput(
							"Miniforge conda channel logout", Level.WARNING, err))
					.id("Miniforge conda channel logout")
					.command(fullArgs)
					.startProcess();

			Process process = result.getProcessFuture().get(10, TimeUnit.SECONDS);
			int exitCode = process.exitValue();
			if (exitCode != 0) {
				throw new MiniforgeException("Miniforge conda channel logout failed: " + exitCode);
			}
			LogService.getRoot().log(Level.INFO, () -> String.format(
					"Miniforge conda channel logout (%s) successful", channel));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new MiniforgeException("Miniforge conda channel logout failed", e);
		} catch (Exception e) {
			throw new MiniforgeException("Miniforge conda channel logout failed", e);
		}
	}


	private static boolean isCondaAuthPackageInstalled() throws MiniforgeException {
		try {
			// Runs "list --name base conda-auth" and collects stdout into sb. Returns true when
			// the lower-cased output contains "conda-auth" anywhere; exit code 0 with no match
			// means not installed. A non-zero exit throws instead of returning false.
			String[] fullArgs = new String[]{MiniforgeHandler.INSTANCE.getMiniforgeExecutable().toString(),
					"list",
					"--name",
					"base",
					"conda-auth"
			};
			// Filled by the output consumer and read only after waiting on the process future.
			StringBuilder sb = new StringBuilder();
			ExternalProcess result = ExternalProcessBuilder.newBuilder()
					.workingDir(MiniforgeHandler.INSTANCE.getMiniforgeExecutable().getParent())
					.outputConsumer(s -> {
						sb.append(s);
						ExternalProcessTools.logShellOutput(
								"Miniforge conda-auth package existence check", Level.INFO, s);
					})
					.errorConsumer(err -> ExternalProcessTools.logShellOutput(
							"Miniforge conda-auth package existence check", Level.WARNING, err))
					.id("Miniforge conda-auth package existence check")
					.command(fullArgs)
					.startProcess();

			Process process = result.getProcessFuture().get(10, TimeUnit.SECONDS);
			int exitCode = process.exitValue();
			if (exitCode != 0) {
				throw new MiniforgeException("Miniforge conda-auth package existence check failed: " + exitCode);
			}
			String response = sb.toString().toLowerCase(Locale.ENGLISH);
			return response.contains("conda-auth");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new MiniforgeException("Miniforge conda-auth install failed", e);
		} catch (Exception e) {
			throw new MiniforgeException("Miniforge conda-auth package existence check failed", e);
		}
	}


	private static void installCondaAuth() throws MiniforgeException {
		try {
			// --yes keeps conda from stopping to ask for confirmation. The install downloads from
			// the channel, so it gets the ten minutes that the Miniforge installer gets.
			String[] fullArgs = new String[]{MiniforgeHandler.INSTANCE.getMiniforgeExecutable().toString(),
					"install",
					"--name",
					"base",
					"--channel",
					"conda-forge",
					"--yes",
					"conda-auth"
			};
			// Output is only logged here. Success is judged by the exit code alone.
			ExternalProcess result = ExternalProcessBuilder.newBuilder()
					.workingDir(MiniforgeHandler.INSTANCE.getMiniforgeExecutable().getParent())
					.outputConsumer(s -> ExternalProcessTools.logShellOutput(
							"Miniforge conda-auth install", Level.INFO, s))
					.errorConsumer(err -> ExternalProcessTools.logShellOutput(
							"Miniforge conda-auth install", Level.WARNING, err))
					.id("Miniforge conda-auth install")
					.command(fullArgs)
					.startProcess();

			// The wait is ten minutes, not the ten seconds the other conda commands get, because
			// the install fetches packages from conda-forge.
			Process process = result.getProcessFuture().get(10, TimeUnit.MINUTES);
			int exitCode = process.exitValue();
			if (exitCode != 0) {
				throw new MiniforgeException("Miniforge conda-auth install failed: " + exitCode);
			}
			LogService.getRoot().log(Level.INFO, "Miniforge conda-auth install successful");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new MiniforgeException("Miniforge conda-auth install failed", e);
		} catch (Exception e) {
			throw new MiniforgeException("Miniforge conda-auth install failed", e);
		}
	}

}
