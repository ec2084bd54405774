/*
 * Starts the plug-in with signing enforced and checks, without waiting, that the unsigned demo
 * extension is already FORBIDDEN when startPlugin returns. Its scale operator is not registered,
 * and no Python distribution is registered at all.
 */
package com.lanveto.ai.pel.loader;

import com.lanveto.ai.pel.PelTestSupport;
import com.lanveto.ai.pel.distribution.PythonDistributionHandler;
import com.solrevex.tools.OperatorService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * With signing enforced, the (unsigned) demo extension is forbidden: no operators, no distribution.
 */
class SecurityGatekeeperSigningTest {

	@BeforeAll
	static void start() throws Exception {
		PelTestSupport.startPlugin(Map.of("python_sdk.security.extensions.enforce_signing", "true"));
	}

	@Test
	void unsignedExtensionIsForbidden() {
		PythonExtension demo = PythonExtensionRegistry.INSTANCE.getExtensionForNamespace("py_demo");
		assertEquals(ExtensionState.FORBIDDEN, demo.getCurrentState());
		assertNull(OperatorService.getOperatorDescription("py_demo:scale"));
		assertTrue(PythonDistributionHandler.INSTANCE.getRegisteredDistributions().isEmpty());
	}
}
