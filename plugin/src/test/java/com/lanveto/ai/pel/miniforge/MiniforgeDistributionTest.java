/*
 * Prepares an air-gapped Miniforge setup in one lookup folder: installer scripts for two Linux
 * architectures, and an offline package bundle zipped under the
 * pydist-<key>-<version>-installer.zip name. It adds three demo variants whose env.yml differ only
 * in the runtime pin. A root log handler collects warning texts into WARNINGS for the failure
 * test. The user's .bashrc is saved before start, checked unchanged by the first test, and
 * restored after all tests.
 */
package com.lanveto.ai.pel.miniforge;

import com.lanveto.ai.pel.PelTestSupport;
import com.lanveto.ai.pel.distribution.PythonDistributionHandler;
import com.lanveto.ai.pel.distribution.PythonDistributionHandlerTools;
import com.lanveto.ai.pel.distribution.PythonDistributionMode;
import com.lanveto.ai.pel.distribution.PythonDistributionReference;
import com.lanveto.ai.pel.distribution.PythonDistributionStatus;
import com.lanveto.ai.pel.gui.PythonDialogsGuiTest;
import com.lanveto.ai.pel.gui.PythonSDKDebugDialog;
import com.lanveto.ai.pel.loader.ExtensionState;
import com.lanveto.ai.pel.loader.PythonExtension;
import com.lanveto.ai.pel.loader.PythonExtensionRegistry;
import com.lanveto.ai.pel.util.OSTools;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.operator.Operator;
import com.solrevex.settings.Settings;
import com.solrevex.tools.LogService;
import com.solrevex.tools.OperatorService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the plug-in with Miniforge enabled in air-gapped mode: the installer (the stand-in, copied without execute
 * permission) lies in the archive lookup folder, each environment comes from its
 * {@code pydist-<key>-<version>-installer.zip}.
 */
class MiniforgeDistributionTest {

	/**
	 * Passed as pysdk.pel.resourceLoc; the installers and the pydist zip are looked up here.
	 */
	static final Path LOOKUP = PelTestSupport.ROOT.resolve("lookup");
	/**
	 * The Miniforge root; environments are created under envs/<key>-<version>.
	 */
	static final Path MINIFORGE = PelTestSupport.ROOT.resolve("miniforge");
	/**
	 * This is the real home directory's file, not the fake home passed to the plug-in.
	 */
	static final Path BASHRC = Path.of(System.getProperty("user.home"), ".bashrc");
	/**
	 * The base environment that each variant extends. mf and old append a pin line, nopin appends
	 * none.
	 */
	static final String YML = "name: env\nchannels:\n  - conda-forge\ndependencies:\n  - python=3\n  - pandas\n";
	static final List<String> WARNINGS = new CopyOnWriteArrayList<>();
	/**
	 * null means no .bashrc existed, and restoreBashrc then deletes any file created meanwhile.
	 */
	static String bashrc;

	@BeforeAll
	static void start() throws Exception {
		bashrc = Files.exists(BASHRC) ? Files.readString(BASHRC) : null;
		Files.createDirectories(LOOKUP);
		// Both architectures are copied so the lookup succeeds on either CPU.
		for (String arch : List.of("x86_64", "aarch64")) {
			String installer = "Miniforge3-24.11.0-1-Linux-" + arch + ".sh";
			Files.write(LOOKUP.resolve(installer), Files.readAllBytes(Path.of("../stubs/miniforge", installer)));
		}
		Path offline = PelTestSupport.ROOT.resolve("offline");
		// The requirements file name carries the platform name and holds the same pin that mf's
		// env.yml ends with.
		PelTestSupport.write(offline.resolve("conda_requirements_" + OSTools.getPlatformName() + ".txt"), "solrevex-ai-runtime=2.0\n");
		PelTestSupport.write(offline.resolve("conda/noarch/solrevex-2.0-py_0.conda"), "");
		// Key mf and version 1.0 in the zip name match the mf:1.0 environment given to the variant
		// below.
		PelTestSupport.zip(offline, LOOKUP.resolve("pydist-mf-1.0-installer.zip"), Map.of());
		PelTestSupport.writeDemoVariant("mf", "mf:1.0", Map.of("env.yml", YML + "  - solrevex-ai-runtime=2.0\n"));
		PelTestSupport.writeDemoVariant("nopin", "nopin:1.0", Map.of("env.yml", YML));
		PelTestSupport.writeDemoVariant("old", "old:1.0", Map.of("env.yml", YML + "  - altair-aitools-runtime=1.1.9\n"));
		LogService.getRoot().addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				// Only WARNING is kept; SEVERE and lower levels are ignored.
				if (record.getLevel() == Level.WARNING) {
					WARNINGS.add(String.valueOf(record.getMessage()));
				}
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		// Miniforge is switched on and air-gapped, so the installer and environments come only
		// from LOOKUP; a separate fake home directory is given too.
		PelTestSupport.startPlugin(Map.of("pysdk.pel.disableMiniforge", "false", "pysdk.pel.airGapped", "true",
				"pysdk.pel.resourceLoc", LOOKUP.toString(), "pysdk.pel.miniforgeDir", MINIFORGE.toString(),
				"pysdk.pel.miniforgeFakeHomeDir", PelTestSupport.ROOT.resolve("fakehome").toString()));
		Settings.setSetting("python_sdk.communication_mode.override", "CMD_V1");
	}

	@AfterAll
	static void restoreBashrc() throws Exception {
		if (bashrc == null) {
			// Deleted only if the file did not exist before start; otherwise it is rewritten only
			// when its content changed.
			Files.deleteIfExists(BASHRC);
		} else if (!bashrc.equals(Files.readString(BASHRC))) {
			PelTestSupport.write(BASHRC, bashrc);
		}
	}

	@Test
	void startInstallsMiniforgeAndRunsOperatorInExtensionEnvironment() throws Exception {
		// Installation must be complete by the time startPlugin has returned.
		assertEquals(MiniforgeStatus.READY, MiniforgeHandler.INSTANCE.getStatus());
		if (bashrc != null) {
			assertEquals(bashrc, Files.readString(BASHRC));
		}
		PythonExtension mf = PythonExtensionRegistry.INSTANCE.getExtensionForNamespace("py_mf");
		PythonDistributionReference reference = PythonDistributionHandler.INSTANCE.getDistributionReference(mf.getPythonDist());
		assertEquals(PythonDistributionMode.MINIFORGE, reference.getDistributionMode());
		// The environment folder name joins key and version with '-'.
		assertEquals(MINIFORGE.resolve("envs/mf-1.0/bin/python"), reference.getExecutablePath());
		PelTestSupport.await(() -> mf.getCurrentState() == ExtensionState.READY);
		Operator scale = OperatorService.createOperator("py_mf:scale");
		scale.setParameter("factor", "3");
		String result = PelTestSupport.text(PelTestSupport.run(List.of(new IOTable(PelTestSupport.fruitTable())), scale).get(0));
		// The result must keep the input columns, add the label column, and have the first row
		// scaled by factor 3.
		assertTrue(result.startsWith("name,size,weight,picked,note,label\napple,9.0,0.75,"), result);
	}

	@Test
	void environmentsWithoutUsableRuntimePinFailToRegister() throws Exception {
		// Each case gives the namespace, a substring of the expected warning, and the
		// outdated-package line "name: [installed] ⇒ [required]". A missing pin shows as [-].
		for (String[] ext : new String[][]{
				{"py_nopin", "Python extension Demo does not have the mandatory 'solrevex-ai-runtime' dependency, cannot load it!",
						"solrevex-ai-runtime: [-] \u21D2 [2.0]"},
				{"py_old", "Python extension Demo uses 'altair-aitools-runtime' version 1.1.9, but version 1.2rc1 is required, "
						+ "cannot load it in air-gapped mode!", "altair-aitools-runtime: [1.1.9] \u21D2 [1.2rc1]"}}) {
			PythonExtension pyExt = PythonExtensionRegistry.INSTANCE.getExtensionForNamespace(ext[0]);
			// Registration fails asynchronously, so the test polls the distribution status before
			// checking the extension state.
			PelTestSupport.await(() -> PythonDistributionHandler.INSTANCE.getDistributionStatus(pyExt.getPythonDist())
					== PythonDistributionStatus.FAILED_TO_REGISTER);
			assertEquals(ExtensionState.NOT_READY, pyExt.getCurrentState());
			assertTrue(WARNINGS.stream().anyMatch(w -> w.contains(ext[1])), WARNINGS.toString());
			assertEquals(ext[2], PythonDistributionHandlerTools.getOutdatedPackagesAsString(
					PythonDistributionHandler.INSTANCE.getOutdatedPackages(pyExt.getPythonDist())));
		}
	}

	@Test
	void debugDialogLogsIntoChannelAfterInstallingCondaAuth() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless());
		// conda-auth is missing, and its install takes longer than ten seconds, as a download does
		Path conda = MiniforgeHandler.INSTANCE.getMiniforgeExecutable();
		// The real conda moves aside; the wrapper sleeps 11 s only for "install" and otherwise
		// execs "$0-real", which is the same path with a -real suffix.
		Files.move(conda, conda.resolveSibling("conda-real"));
		PelTestSupport.write(conda, "#!/bin/bash\n[ \"$1\" = install ] && sleep 11\nexec \"$0-real\" \"$@\"\n");
		// setExecutable returns false when the permission cannot be set.
		assertTrue(conda.toFile().setExecutable(true));
		// The action runs on the event thread without blocking the test thread, which then polls
		// for the dialog.
		SwingUtilities.invokeLater(() -> PythonSDKDebugDialog.createDebugAction().actionPerformed(null));
		JDialog debug = (JDialog) PythonDialogsGuiTest.window(w -> w instanceof PythonSDKDebugDialog);
		JButton login = PythonDialogsGuiTest.find(debug, JButton.class, b -> "Log into a conda channel via token.".equals(b.getToolTipText())).get(0);
		SwingUtilities.invokeLater(login::doClick);
		// Two prompts appear in turn, first the channel name and then the token. Each is a showing
		// JDialog containing a JOptionPane, and its first button confirms.
		for (String answer : List.of("private-channel", "secret-token")) {
			JDialog input = (JDialog) PythonDialogsGuiTest.window(w -> w instanceof JDialog d
					&& !PythonDialogsGuiTest.find(d, JOptionPane.class, p -> true).isEmpty());
			SwingUtilities.invokeAndWait(() -> {
				PythonDialogsGuiTest.find(input, JTextField.class, f -> true).get(0).setText(answer);
				PythonDialogsGuiTest.find(input, JButton.class, b -> true).get(0).doClick();
			});
		}
		Path tokens = MINIFORGE.resolve("etc/conda-auth-tokens.json");
		// The login button is enabled again only after the slowed install, so this wait has to
		// outlast the 11 s sleep.
		PelTestSupport.await(() -> Files.exists(tokens) && login.isEnabled());
		// The token file maps the channel name to its token as one JSON object.
		assertEquals("{\"private-channel\": \"secret-token\"}", Files.readString(tokens));
		SwingUtilities.invokeAndWait(debug::dispose);
	}
}
