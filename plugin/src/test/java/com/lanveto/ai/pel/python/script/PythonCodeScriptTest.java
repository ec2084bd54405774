/*
 * Starts the plug-in with background loading, waits until the demo extension is READY, and keeps
 * its distribution for all tests. Code snippets are submitted through the bridge in CMD mode and
 * network exchange, and each stdout and stderr line is collected through callbacks. The tests
 * check the output lines, the exit code and error message of a failing snippet, and the refusal
 * when no distribution is given.
 */
package com.lanveto.ai.pel.python.script;

import com.lanveto.ai.pel.PelTestSupport;
import com.lanveto.ai.pel.distribution.PythonDistribution;
import com.lanveto.ai.pel.loader.ExtensionState;
import com.lanveto.ai.pel.loader.PythonExtension;
import com.lanveto.ai.pel.loader.PythonExtensionRegistry;
import com.lanveto.ai.pel.python.bridge.CommunicationMode;
import com.lanveto.ai.pel.python.bridge.DataExchangeMode;
import com.lanveto.ai.pel.python.bridge.PythonBridge;
import com.lanveto.ai.pel.python.exception.PythonDistributionNotRegisteredException;
import com.lanveto.ai.pel.python.script.result.PythonScriptResult;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs code snippets in the demo distribution the way the Python debug dialog does, after the plug-in has loaded the
 * extensions in the background (the studio's default start).
 */
class PythonCodeScriptTest {

	static PythonDistribution dist;

	@BeforeAll
	static void start() throws Exception {
		// "false" moves extension loading to the background, so startPlugin can return before the
		// demo extension is ready.
		PelTestSupport.startPlugin(Map.of("pysdk.pel.forceSynchronousLoading", "false"));
		PelTestSupport.await(() -> {
			PythonExtension demo = PythonExtensionRegistry.INSTANCE.getExtensionForNamespace("py_demo");
			// The namespace may not be registered yet, so null has to be handled before the state
			// is read.
			return demo != null && demo.getCurrentState() == ExtensionState.READY;
		});
		dist = PythonExtensionRegistry.INSTANCE.getExtensionForNamespace("py_demo").getPythonDist();
	}

	static PythonScriptResult submit(PythonDistribution pyDist, String code, List<String> out, List<String> err) throws Exception {
		// out::add and err::add receive one call per printed line; the result is waited for up to
		// 60 s.
		return PythonBridge.INSTANCE.submitScript(pyDist, new PythonCodeScript(code, out::add, err::add), CommunicationMode.CMD_V1,
				DataExchangeMode.NETWORK).getSubmissionFuture().get(60, TimeUnit.SECONDS);
	}

	@Test
	void snippetPrintsItsResult() throws Exception {
		List<String> out = new CopyOnWriteArrayList<>();
		try (PythonScriptResult result = submit(dist, "print(1+1)", out, new CopyOnWriteArrayList<>())) {
			assertTrue(result.isSuccess());
		}
		// The output holds exactly "2", without a trailing newline.
		assertEquals(List.of("2"), out);
	}

	@Test
	void failingSnippetReportsItsError() throws Exception {
		List<String> err = new CopyOnWriteArrayList<>();
		// Writes two lines to stderr and then exits with code 3.
		String code = "import sys\nprint('ERROR: broken', file=sys.stderr)\nprint('details', file=sys.stderr)\nsys.exit(3)";
		try (PythonScriptResult result = submit(dist, code, new CopyOnWriteArrayList<>(), err)) {
			assertFalse(result.isSuccess());
			assertEquals(3, result.getExitCode());
			// Only the first stderr line becomes the error message here, while the callback
			// receives both lines.
			assertEquals("ERROR: broken", result.getErrorMessage());
		}
		assertEquals(List.of("ERROR: broken", "details"), err);
		// the dialog with no distribution selected
		assertThrows(PythonDistributionNotRegisteredException.class, () -> submit(null, "print(1)", List.of(), List.of()));
	}
}
