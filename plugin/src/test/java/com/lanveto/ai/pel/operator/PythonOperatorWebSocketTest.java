/*
 * Runs demo operators in the default WebSocket mode on the local server. It checks that repeated
 * runs reuse one server, whose temporary folder disappears on shutdown. It checks how Python
 * errors reach the UserError message. It also checks that stopping the process stops the Python
 * side too; marker files written by the slow operator let the test see when Python started and
 * when it stopped.
 */
package com.lanveto.ai.pel.operator;

import com.lanveto.ai.pel.PelTestSupport;
import com.lanveto.ai.pel.server.WebsocketService;
import com.lanveto.ai.pel.server.local.LocalServerService;
import com.lanveto.ai.pel.util.FileTools;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.ProcessStoppedException;
import com.solrevex.operator.UserError;
import com.solrevex.tools.OperatorService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the demo extension's operators in WebSocket mode (the default of a distribution that supports it) through
 * {@link PythonOperator#doWork()} on the local Python server.
 */
class PythonOperatorWebSocketTest {

	@BeforeAll
	static void start() throws Exception {
		PelTestSupport.startPlugin(Map.of());
	}

	@Test
	void runsOnOneServerUntilShutdown() throws Exception {
		// Two runs in a row must share a single server, as the counts below check.
		for (int i = 0; i < 2; i++) {
			assertEquals(PythonOperatorCmdTest.SCALED, PelTestSupport.text(PelTestSupport.run(
					List.of(new IOTable(PelTestSupport.fruitTable())), PythonOperatorCmdTest.scale()).get(0)));
		}
		Set<String> servers = WebsocketService.INSTANCE.getRemoteSources().keySet();
		assertEquals(1, servers.size());
		assertEquals(1, LocalServerService.INSTANCE.getActiveServerCount());
		// The server's working folder is named after its id inside the plug-in's temp directory.
		Path serverDir = FileTools.getTempDirectory().resolve(servers.iterator().next());
		assertTrue(Files.isDirectory(serverDir));

		LocalServerService.INSTANCE.shutdownAllServers();
		assertEquals(0, LocalServerService.INSTANCE.getActiveServerCount());
		// Shutdown removes the server's folder as well.
		assertFalse(Files.exists(serverDir));
	}

	@Test
	void pythonErrorsFailOperator() throws Exception {
		Operator fail = OperatorService.createOperator("py_demo:fail");
		UserError error = assertThrows(UserError.class, () -> PelTestSupport.run(List.of(), fail));
		// The default kind fails with Python's own text inside a longer message.
		assertTrue(error.getMessage().contains("this kind fails: other"), error.getMessage());

		fail.setParameter("kind", "bad");
		error = assertThrows(UserError.class, () -> PelTestSupport.run(List.of(), fail));
		// With kind "bad" the message is exactly the text the operator raised, with nothing added.
		assertEquals("The kind bad is not allowed.", error.getMessage());
	}

	@Test
	void stoppingProcessStopsPython() throws Exception {
		// A path below the test root; the slow operator writes marker + ".started" and marker +
		// ".stopped" files.
		String marker = PelTestSupport.ROOT.resolve("slow").toString();
		Operator slow = OperatorService.createOperator("py_demo:slow");
		slow.setParameter("marker", marker);
		// The run blocks until it is stopped, so it runs on another thread. assertThrows inside
		// the future makes the future complete normally only if ProcessStoppedException was
		// thrown.
		CompletableFuture<ProcessStoppedException> run = CompletableFuture.supplyAsync(
				() -> assertThrows(ProcessStoppedException.class, () -> PelTestSupport.run(List.of(), slow)));
		PelTestSupport.await(() -> Files.exists(Path.of(marker + ".started")));
		// Stops only after the started marker exists, so Python is really running at that moment.
		slow.getProcess().stop();
		// Waits at most 30 s; a failed assertion inside the future surfaces here as an
		// ExecutionException.
		run.get(30, TimeUnit.SECONDS);
		// The stopped marker shows that the stop reached the Python code.
		PelTestSupport.await(() -> Files.exists(Path.of(marker + ".stopped")));
	}
}
