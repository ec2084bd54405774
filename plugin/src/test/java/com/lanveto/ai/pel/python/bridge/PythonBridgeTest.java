/*
 * Drives the bridge singleton through shutdown and initialise, each called twice. A script
 * submitted while not ready must be refused, and one submitted after initialising must succeed. A
 * listener must see exactly ready, not ready, ready.
 */
package com.lanveto.ai.pel.python.bridge;

import com.lanveto.ai.pel.PelTestSupport;
import com.lanveto.ai.pel.distribution.PythonDistribution;
import com.lanveto.ai.pel.loader.PythonExtensionRegistry;
import com.lanveto.ai.pel.python.exception.PythonDistributionNotReadyException;
import com.lanveto.ai.pel.python.listener.PythonBridgeListener;
import com.lanveto.ai.pel.python.script.PythonCodeScript;
import com.lanveto.ai.pel.python.script.result.PythonScriptResult;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The bridge accepts scripts only while it is ready: shut down, it refuses them until it is initialised again, and
 * tells its listeners each change.
 */
class PythonBridgeTest {

	@BeforeAll
	static void start() throws Exception {
		PelTestSupport.startPlugin(Map.of());
	}

	static PythonScriptResult submit(PythonDistribution dist) throws Exception {
		// Submits "print(1)" with both output callbacks discarding lines, then waits up to 60 s
		// for the result.
		return PythonBridge.INSTANCE.submitScript(dist, new PythonCodeScript("print(1)", s -> {}, s -> {}), CommunicationMode.CMD_V1,
				DataExchangeMode.NETWORK).getSubmissionFuture().get(60, TimeUnit.SECONDS);
	}

	@Test
	void shutdownStopsSubmissionsUntilInitialised() throws Exception {
		PythonDistribution dist = PythonExtensionRegistry.INSTANCE.getExtensionForNamespace("py_demo").getPythonDist();
		// A copy-on-write list, because listener calls can arrive on other threads.
		List<String> events = new CopyOnWriteArrayList<>();
		PythonBridge.INSTANCE.addBridgeListener(new PythonBridgeListener() {
			@Override
			public void bridgeReady() {
				events.add("ready");
			}

			@Override
			public void bridgeNotReady() {
				events.add("not ready");
			}

			@Override
			public void bridgeError() {
				events.add("error");
			}
		});
		PythonBridge.INSTANCE.shutdown();
		// The repeated shutdown must not add a second "not ready" event, as the final list shows.
		PythonBridge.INSTANCE.shutdown();
		assertEquals(PythonBridgeStatus.NOT_READY, PythonBridge.INSTANCE.getBridgeStatus());
		// The refusal is thrown directly, not through the future, so get would not wrap it.
		PythonDistributionNotReadyException error = assertThrows(PythonDistributionNotReadyException.class, () -> submit(dist));
		assertEquals("Python bridge not yet ready!", error.getMessage());

		PythonBridge.INSTANCE.initialize();
		// Likewise, the repeated initialise adds no second "ready".
		PythonBridge.INSTANCE.initialize();
		// try-with-resources closes the result after the check.
		try (PythonScriptResult result = submit(dist)) {
			assertTrue(result.isSuccess());
		}
		// Events may arrive late, so the test waits for three. The leading "ready" precedes the
		// shutdown, so a listener added while the bridge is ready gets that state reported.
		PelTestSupport.await(() -> events.size() >= 3);
		assertEquals(List.of("ready", "not ready", "ready"), events);
	}
}
