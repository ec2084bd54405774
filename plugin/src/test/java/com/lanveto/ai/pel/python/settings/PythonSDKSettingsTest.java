/*
 * Checks the rules of updateSettings without starting the plug-in. Home, miniforge and resource
 * folders are pointed into a fresh temp directory once, for all tests. The tests run in a fixed
 * order because the first one needs getters that have not been filled yet. After each test the
 * listed properties are cleared, so every case starts from the library settings and the defaults.
 */
package com.lanveto.ai.pel.python.settings;

import com.lanveto.ai.pel.python.exception.PythonSDKException;
import com.solrevex.settings.Settings;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rules of {@link PythonSDKSettings#updateSettings()}, without starting the plug-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PythonSDKSettingsTest {

	/**
	 * Cleared after each test; the folder properties set in home() are not listed and stay set for
	 * the whole class.
	 */
	static final List<String> KEYS = List.of("pysdk.onCloud", "pysdk.pel.airGapped", "pysdk.pel.disableMiniforge",
			"pysdk.pel.server.minPort", "pysdk.pel.server.maxPort", "pysdk.pel.server.idleShutdown", "pysdk.pel.distLoc");

	static Path root;

	@BeforeAll
	static void home() throws Exception {
		// A new temp directory for each run keeps settings and folders apart from any real
		// installation.
		root = Files.createTempDirectory("pel-settings");
		System.setProperty("solrevex.home", root.resolve("home").toString());
		System.setProperty("pysdk.pel.miniforgeDir", root.resolve("mf").toString());
		System.setProperty("pysdk.pel.miniforgeFakeHomeDir", root.resolve("mf-home").toString());
		System.setProperty("pysdk.pel.resourceLoc", root.resolve("resources").toString());
	}

	@AfterEach
	void clear() {
		KEYS.forEach(System::clearProperty);
	}

	@Test
	@Order(1)
	void portsAndIdleShutdownAfterUpdate() throws Exception {
		// Before any update the getters throw IllegalStateException, which is why this test has
		// Order(1).
		assertThrows(IllegalStateException.class, PythonSDKSettings::getPythonServerMinPort);
		assertThrows(IllegalStateException.class, PythonSDKSettings::isOnCloud);

		// a setting of the library is read when no property is given
		Settings.setSetting("altair-library", "pysdk.pel.server.minPort", "9300");
		Settings.setSetting("altair-library", "pysdk.pel.server.idleShutdown", "60");
		PythonSDKSettings.updateSettings();
		assertEquals(9300, PythonSDKSettings.getPythonServerMinPort());
		assertEquals(9320, PythonSDKSettings.getPythonServerMaxPort());
		assertEquals(60L, PythonSDKSettings.getPythonServerIdleShutdown());
		// Resets both library settings, so they do not mask the property cases below.
		Settings.setSetting("altair-library", "pysdk.pel.server.minPort", null);
		Settings.setSetting("altair-library", "pysdk.pel.server.idleShutdown", null);

		// below 1024 or not a number: defaults; a maximum below the minimum: minimum + 20
		System.setProperty("pysdk.pel.server.minPort", "80");
		System.setProperty("pysdk.pel.server.maxPort", "x");
		System.setProperty("pysdk.pel.server.idleShutdown", "soon");
		PythonSDKSettings.updateSettings();
		assertEquals(8479, PythonSDKSettings.getPythonServerMinPort());
		assertEquals(8499, PythonSDKSettings.getPythonServerMaxPort());
		assertEquals(300L, PythonSDKSettings.getPythonServerIdleShutdown());

		// A maximum of 8000 below the minimum of 9000 is replaced by 9000 + 20 = 9020.
		System.setProperty("pysdk.pel.server.minPort", "9000");
		System.setProperty("pysdk.pel.server.maxPort", "8000");
		PythonSDKSettings.updateSettings();
		assertEquals(9000, PythonSDKSettings.getPythonServerMinPort());
		assertEquals(9020, PythonSDKSettings.getPythonServerMaxPort());

		// A valid maximum above the minimum is kept; the minimum property is still 9000 from the
		// previous step.
		System.setProperty("pysdk.pel.server.maxPort", "9100");
		PythonSDKSettings.updateSettings();
		assertEquals(9100, PythonSDKSettings.getPythonServerMaxPort());
	}

	@Test
	@Order(2)
	void cloudOverridesAirGappedAndMiniforge() throws Exception {
		// Off the cloud, air-gapped mode and miniforge follow their properties. The lookup folder
		// comes from distLoc, and the env folder is "envs" below the miniforge folder.
		System.setProperty("pysdk.pel.airGapped", "true");
		System.setProperty("pysdk.pel.disableMiniforge", "false");
		System.setProperty("pysdk.pel.distLoc", root.resolve("dists").toString());
		PythonSDKSettings.updateSettings();
		assertTrue(PythonSDKSettings.isAirGapped());
		assertTrue(PythonSDKSettings.isMiniforgeEnabled());
		assertFalse(PythonSDKSettings.isMiniforgeEnvValidationDisabled());
		assertEquals(root.resolve("dists"), PythonSDKSettings.getPythonDistLookupDir());
		assertEquals(root.resolve("mf").resolve("envs"), PythonSDKSettings.getMiniforgeEnvDir());

		// The upper-case "TRUE" also counts as true. On the cloud, air-gapped mode and miniforge
		// are turned off, env validation is disabled, and both folders become Paths.get("null").
		System.setProperty("pysdk.onCloud", "TRUE");
		PythonSDKSettings.updateSettings();
		assertTrue(PythonSDKSettings.isOnCloud());
		assertFalse(PythonSDKSettings.isAirGapped());
		assertFalse(PythonSDKSettings.isMiniforgeEnabled());
		assertTrue(PythonSDKSettings.isMiniforgeEnvValidationDisabled());
		assertEquals(Paths.get("null"), PythonSDKSettings.getPythonDistLookupDir());
		assertEquals(Paths.get("null"), PythonSDKSettings.getMiniforgeEnvDir());
	}

	@Test
	@Order(3)
	void distributionFolderThatIsAFileFails() throws Exception {
		// distLoc names a regular file, so updateSettings throws PythonSDKException; this runs
		// last, so its failed update cannot affect the other cases.
		Path file = Files.writeString(root.resolve("file"), "x");
		System.setProperty("pysdk.pel.distLoc", file.toString());
		assertThrows(PythonSDKException.class, PythonSDKSettings::updateSettings);
	}
}
