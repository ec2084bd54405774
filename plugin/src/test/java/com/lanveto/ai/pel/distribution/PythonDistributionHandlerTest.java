/*
 * Tests distributions that come from a local archive and from the override. A tar.gz of a real
 * distribution is put in the lookup folder named by the pysdk.pel.resourceLoc property. The "arch"
 * extension, with environment "arch:1.0", is served by it. The "ovr" extension, with environment
 * "ovr:1.0", has no archive, so it fails until an override distribution is registered and fails
 * again once that override is removed.
 */
package com.lanveto.ai.pel.distribution;

import com.lanveto.ai.pel.PelTestSupport;
import com.lanveto.ai.pel.distribution.installer.archive.PythonDistributionInstallerFactory;
import com.lanveto.ai.pel.loader.ExtensionState;
import com.lanveto.ai.pel.loader.PythonExtension;
import com.lanveto.ai.pel.loader.PythonExtensionRegistry;
import com.lanveto.ai.pel.python.util.PythonDistributionTools;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.operator.UserError;
import com.solrevex.settings.Settings;
import com.solrevex.tools.OperatorService;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Distributions without Miniforge: a {@code pydist-<key>-<version>-linux.tar.gz} archive in the archive lookup folder,
 * and the override distribution.
 */
class PythonDistributionHandlerTest {

	/**
	 * The name follows pydist-<key>-<version>-linux.tar.gz, so "arch:1.0" maps to
	 * pydist-arch-1.0-linux.tar.gz and is extracted to distributions/arch-1.0.
	 */
	static final Path LOOKUP = PelTestSupport.ROOT.resolve("lookup");
	static final Path ARCHIVE = LOOKUP.resolve("pydist-arch-1.0-linux.tar.gz");
	static final Path EXTRACTED = PelTestSupport.DISTRIBUTIONS.resolve("arch-1.0");

	@BeforeAll
	static void start() throws Exception {
		Path source = PelTestSupport.DISTRIBUTIONS.resolve("demo-env");
		PelTestSupport.makeDistribution(source, true);
		Files.createDirectories(LOOKUP);
		// "-C source ." stores entries as ./pyvenv.cfg and so on, which is the form of the hash
		// key used below.
		Process tar = new ProcessBuilder("tar", "-czf", ARCHIVE.toString(), "-C", source.toString(), ".").inheritIO().start();
		assertEquals(0, tar.waitFor());
		PelTestSupport.writeDemoVariant("arch", "arch:1.0", Map.of());
		PelTestSupport.writeDemoVariant("ovr", "ovr:1.0", Map.of());
		PelTestSupport.startPlugin(Map.of("pysdk.pel.resourceLoc", LOOKUP.toString()));
		// Set after start-up, so it applies to the operator runs in the override test.
		Settings.setSetting("python_sdk.communication_mode.override", "CMD_V1");
	}

	@Test
	void archiveIsExtractedVerifiedAndManipulationDetected() throws Exception {
		PythonExtension arch = PythonExtensionRegistry.INSTANCE.getExtensionForNamespace("py_arch");
		PythonDistribution dist = arch.getPythonDist();
		PelTestSupport.await(() -> arch.getCurrentState() == ExtensionState.READY);
		assertEquals(EXTRACTED.resolve("bin/python"), PythonDistributionHandler.INSTANCE.getDistributionReference(dist).getExecutablePath());
		// The .status file beside the archive marks a completed extraction; it is deleted further
		// down to force the hash check.
		assertTrue(Files.exists(LOOKUP.resolve("pydist-arch-1.0-linux.tar.gz.status")));

		// a removed file fails the verification and the archive is extracted again
		Path config = EXTRACTED.resolve("pyvenv.cfg");
		Files.delete(config);
		PythonDistributionHandler.INSTANCE.unregisterDistribution(dist);
		// The assertions that follow have no await, so re-registration, extraction included, is
		// expected to be done within this call.
		PythonDistributionHandler.INSTANCE.registerDistributionForExtension(arch, false);
		assertTrue(PythonDistributionHandler.INSTANCE.isDistributionRegistered(dist));
		assertTrue(Files.exists(config));

		// without the status file, the contents are checked against the hashes
		Files.delete(LOOKUP.resolve("pydist-arch-1.0-linux.tar.gz.status"));
		// SHA3-256 hex of the re-extracted file, keyed by its path inside the archive.
		Map<String, String> hashes = Map.of("./pyvenv.cfg", new DigestUtils(DigestUtils.getSha3_256Digest()).digestAsHex(config));
		assertTrue(PythonDistributionInstallerFactory.INSTANCE.createPythonLocalDistributionExtractor(dist, EXTRACTED, hashes).isDistributionInstalled());
		// Appending one line changes the digest, so the same hashes must now report the
		// distribution as not installed.
		Files.writeString(config, "# changed\n", StandardOpenOption.APPEND);
		assertFalse(PythonDistributionInstallerFactory.INSTANCE.createPythonLocalDistributionExtractor(dist, EXTRACTED, hashes).isDistributionInstalled());
	}

	@Test
	void overrideReplacesExtensionDistributionUntilUnregistered() throws Exception {
		PythonDistribution ovr = PythonExtensionRegistry.INSTANCE.getExtensionForNamespace("py_ovr").getPythonDist();
		// Only the arch archive was prepared, so ovr-1.0 cannot be found and registration fails.
		PelTestSupport.await(() -> PythonDistributionHandler.INSTANCE.getDistributionStatus(ovr) == PythonDistributionStatus.FAILED_TO_REGISTER);
		PythonDistributionHandlerTools.registerPythonDistributionOverride(PelTestSupport.DISTRIBUTIONS.resolve("demo-env"));
		PelTestSupport.await(() -> PythonDistributionHandler.INSTANCE.getDistributionStatus(PythonDistributionTools.OVERRIDE_DIST)
				== PythonDistributionStatus.REGISTERED);
		List<IOTable> input = List.of(new IOTable(PelTestSupport.fruitTable()));
		// List.copyOf widens the list to IOObject elements. The first row must show size 3 and
		// weight 0.25 doubled to 6.0 and 0.5, plus an added label column.
		assertTrue(PelTestSupport.text(PelTestSupport.run(List.copyOf(input), OperatorService.createOperator("py_ovr:scale")).get(0))
				.startsWith("name,size,weight,picked,note,label\napple,6.0,0.5,"));

		PythonDistributionHandlerTools.unregisterPythonDistributionOverride();
		PelTestSupport.await(() -> PythonDistributionHandler.INSTANCE.getDistributionStatus(PythonDistributionTools.OVERRIDE_DIST)
				== PythonDistributionStatus.UNREGISTERED);
		UserError error = assertThrows(UserError.class, () -> PelTestSupport.run(List.copyOf(input), OperatorService.createOperator("py_ovr:scale")));
		// The error id and the "ovr-1.0" text show that the missing distribution is reported by
		// key and version.
		assertEquals("pel.operator.script_pydist_missing", error.getErrorIdentifier());
		assertTrue(error.getMessage().contains("ovr-1.0"), error.getMessage());
	}
}
