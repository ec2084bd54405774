/*
 * Tests the local Python server's state machine and its port choice within a three-port range set
 * at plug-in start. The first test feeds hand-made log lines to a fresh ServerStateManager and
 * records the listener calls. The second test holds ports with ServerSocket, uses runScale to
 * start a real server, and uses listening to probe where that server ended up. The finally block
 * always closes the held sockets and shuts all servers down, so a failed assertion leaves no port
 * held for later tests.
 */
package com.lanveto.ai.pel.server.local;

import com.lanveto.ai.pel.PelTestSupport;
import com.solrevex.SolreVex;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.operator.UserError;
import com.solrevex.tools.OperatorService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The local server's log lines drive its state, and its port is the first free one of the configured range, probed
 * from the studio version's preferred port on.
 */
class LocalServerPortTest {

	static final int MIN_PORT = 23171;
	static final int RANGE = 3;

	@BeforeAll
	static void start() throws Exception {
		// The maximum is inclusive: 23171 + 3 - 1 = 23173, so the range is 23171 to 23173.
		PelTestSupport.startPlugin(Map.of("pysdk.pel.server.minPort", String.valueOf(MIN_PORT),
				"pysdk.pel.server.maxPort", String.valueOf(MIN_PORT + RANGE - 1)));
	}

	static boolean listening(int port) {
		// Any failure to connect counts as not listening, whether the connection is refused or
		// fails some other way; try-with-resources closes the probe socket at once.
		try (Socket socket = new Socket("localhost", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static void runScale() throws Exception {
		PelTestSupport.run(List.of(new IOTable(PelTestSupport.fruitTable())), OperatorService.createOperator("py_demo:scale"));
	}

	@Test
	void logLinesDriveTheState() {
		ServerStateManager manager = new ServerStateManager();
		List<String> calls = new ArrayList<>();
		manager.registerListener(new ServerStateListener() {
			@Override
			public void startup() {
				calls.add("startup");
			}

			@Override
			public void ready() {
				calls.add("ready");
			}

			@Override
			public void shutdown() {
				calls.add("shutdown");
			}

			@Override
			public void finished() {
				calls.add("finished");
			}
		});
		assertEquals(ServerStateManager.ServerState.PRE_STARTUP, manager.getState());
		manager.acceptStdOut("s", "Starting wrapper server");
		assertEquals(ServerStateManager.ServerState.STARTUP, manager.getState());
		// The ready line arrives on stderr, and the unrelated stdout line after it must leave the
		// state at READY.
		manager.acceptStdErr("s", "INFO server listening on localhost:1");
		manager.acceptStdOut("s", "some other line");
		assertEquals(ServerStateManager.ServerState.READY, manager.getState());
		manager.acceptStdOut("s", "INFO:     Shutting down");
		assertEquals(ServerStateManager.ServerState.SHUTDOWN, manager.getState());
		manager.acceptStdErr("s", "server closed");
		assertEquals(ServerStateManager.ServerState.FINISHED, manager.getState());
		// Each of the four transitions reaches the listener exactly once, in order.
		assertEquals(List.of("startup", "ready", "shutdown", "finished"), calls);
	}

	@Test
	void serverTakesNextFreePort() throws Exception {
		// floorMod keeps the offset in 0 to 2 even for a negative hash. For example, a hash of -4
		// gives 2, so taken is 23173 and next wraps round to 23171.
		int preferred = Math.floorMod(SolreVex.getLongTechnicalVersion().hashCode(), RANGE);
		int taken = MIN_PORT + preferred;
		int next = MIN_PORT + (preferred + 1) % RANGE;
		List<ServerSocket> occupied = new ArrayList<>();
		try {
			// Holding the preferred port forces the server onto the following port of the range.
			occupied.add(new ServerSocket(taken, 50, InetAddress.getByName("localhost")));
			runScale();
			assertTrue(listening(next), "server on " + next);
			// The server must release next before the loop below binds that port itself; otherwise
			// the bind would fail.
			LocalServerService.INSTANCE.shutdownAllServers();
			assertEquals(0, LocalServerService.INSTANCE.getActiveServerCount());

			// no free port: the run fails
			for (int port = MIN_PORT; port < MIN_PORT + RANGE; port++) {
				// taken is already held, and binding it a second time would throw.
				if (port != taken) {
					occupied.add(new ServerSocket(port, 50, InetAddress.getByName("localhost")));
				}
			}
			// All three ports are now held, so starting a server fails and the run raises a
			// UserError.
			assertThrows(UserError.class, LocalServerPortTest::runScale);
		} finally {
			for (ServerSocket socket : occupied) {
				socket.close();
			}
			LocalServerService.INSTANCE.shutdownAllServers();
		}
	}
}
