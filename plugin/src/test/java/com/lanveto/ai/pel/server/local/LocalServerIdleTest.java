/*
 * Starts the plug-in with the idle-shutdown setting at 2 and runs the demo scale operator once on
 * the fruit table. It then checks that exactly one local server is active right after the run, and
 * that the count later falls to zero with no explicit shutdown call.
 */
package com.lanveto.ai.pel.server.local;

import com.lanveto.ai.pel.PelTestSupport;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.tools.OperatorService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The local Python server ends itself after the idle timeout.
 */
class LocalServerIdleTest {

	@BeforeAll
	static void start() throws Exception {
		PelTestSupport.startPlugin(Map.of("pysdk.pel.server.idleShutdown", "2"));
	}

	@Test
	void idleServerEnds() throws Exception {
		PelTestSupport.run(List.of(new IOTable(PelTestSupport.fruitTable())), OperatorService.createOperator("py_demo:scale"));
		// The run leaves its server running, so the count is 1 here; only the idle setting can
		// bring it to 0 afterwards.
		assertEquals(1, LocalServerService.INSTANCE.getActiveServerCount());
		PelTestSupport.await(() -> LocalServerService.INSTANCE.getActiveServerCount() == 0);
	}
}
