/*
 * Checks how the plug-in judges each extension's Python distribution at start-up, using five
 * extensions: demo and a bare venv built with real Python, plus three distributions whose "python"
 * is a shell script printing fixed lines whatever arguments it gets. The check reads a version
 * line and capability tokens from that output. Extensions whose distribution passes reach READY,
 * and the others stay NOT_READY once their distribution is FAILED_TO_REGISTER. The second test
 * shows the extension state following later unregistration and registration.
 */
package com.lanveto.ai.pel.distribution;

import com.lanveto.ai.pel.PelTestSupport;
import com.lanveto.ai.pel.loader.ExtensionState;
import com.lanveto.ai.pel.loader.PythonExtension;
import com.lanveto.ai.pel.loader.PythonExtensionRegistry;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The check of each extension's distribution with {@code test.py} at the start, and the extension states that follow
 * the distribution's registration.
 */
class PythonDistributionCheckTest {

	/** Distributions whose "python" prints the given lines (stdout, stderr) whatever it is asked. */
	static final Map<String, String> FAKES = Map.of(
			"old", "echo 3.8.10; echo PACKAGE_AITOOLS_SDK",
			"noisy", "echo 3.11.2; echo PACKAGE_AITOOLS_SDK; echo warning >&2",
			"fancy", "echo 3.11.2; echo FANCY PACKAGE_AITOOLS_SDK");

	@BeforeAll
	static void start() throws Exception {
		// Built without the SDK packages, so the check is expected to fail this one.
		PelTestSupport.makeDistribution(PelTestSupport.DISTRIBUTIONS.resolve("plain-env"), false);
		PelTestSupport.writeDemoVariant("plain", "plain-env", Map.of());
		for (Map.Entry<String, String> fake : FAKES.entrySet()) {
			Path python = PelTestSupport.DISTRIBUTIONS.resolve(fake.getKey() + "-env/bin/python");
			// The script ignores its arguments, so every call the check makes gets the same stdout
			// and stderr lines.
			PelTestSupport.write(python, "#!/bin/sh\n" + fake.getValue() + "\n");
			// Owner-only execute permission is enough for the plug-in to run the script as Python.
			Files.setPosixFilePermissions(python, PosixFilePermissions.fromString("rwx------"));
			PelTestSupport.writeDemoVariant(fake.getKey(), fake.getKey() + "-env", Map.of());
		}
		// Comes last so the extension folder already holds every variant zip and every
		// distribution folder when the plug-in starts.
		PelTestSupport.startPlugin(Map.of());
	}

	static PythonDistributionStatus status(String namespace) {
		return PythonDistributionHandler.INSTANCE.getDistributionStatus(ext(namespace).getPythonDist());
	}

	/**
	 * Registry namespaces carry a "py_" prefix, so ext("old") looks up py_old.
	 */
	static PythonExtension ext(String namespace) {
		return PythonExtensionRegistry.INSTANCE.getExtensionForNamespace("py_" + namespace);
	}

	@Test
	void distributionsAreCheckedWithTestScript() throws Exception {
		// State changes can come after start-up returns, so this polls every 50 ms for up to 30 s.
		PelTestSupport.await(() -> ext("demo").getCurrentState() == ExtensionState.READY
				&& ext("fancy").getCurrentState() == ExtensionState.READY);
		PythonDistributionReference demo = PythonDistributionHandler.INSTANCE.getDistributionReference(ext("demo").getPythonDist());
		assertTrue(demo.getSupportedCapabilities().contains(DistributionCapability.PACKAGE_AITOOLS_SDK));
		assertTrue(demo.getPythonVersion().isAtLeast(3, 9, 0));
		assertEquals(PelTestSupport.DISTRIBUTIONS.resolve("demo-env/bin/python"), demo.getExecutablePath());
		// The extra word on the "FANCY PACKAGE_AITOOLS_SDK" line still yields exactly that one
		// capability and nothing more.
		assertEquals(Set.of(DistributionCapability.PACKAGE_AITOOLS_SDK),
				PythonDistributionHandler.INSTANCE.getDistributionReference(ext("fancy").getPythonDist()).getSupportedCapabilities());
		// without the packages, below Python 3.9 or with any error output the distribution fails
		for (String failed : new String[]{"plain", "old", "noisy"}) {
			// Each namespace is passed as the assertion message so a failure shows which one
			// broke.
			PelTestSupport.await(() -> status(failed) == PythonDistributionStatus.FAILED_TO_REGISTER);
			assertEquals(ExtensionState.NOT_READY, ext(failed).getCurrentState(), failed);
		}
	}

	@Test
	void extensionStateFollowsItsDistribution() throws Exception {
		PythonExtension demo = ext("demo");
		PelTestSupport.await(() -> demo.getCurrentState() == ExtensionState.READY);
		// The extension shared with the other test is put back to REGISTERED and READY at the end,
		// so the test order does not matter.
		PythonDistributionHandler.INSTANCE.unregisterDistribution(demo.getPythonDist());
		PelTestSupport.await(() -> demo.getCurrentState() == ExtensionState.NOT_READY);
		assertEquals(PythonDistributionStatus.UNREGISTERED, status("demo"));
		PythonDistributionHandler.INSTANCE.registerDistributionForExtension(demo, false);
		PelTestSupport.await(() -> demo.getCurrentState() == ExtensionState.READY);
		assertEquals(PythonDistributionStatus.REGISTERED, status("demo"));
	}
}
