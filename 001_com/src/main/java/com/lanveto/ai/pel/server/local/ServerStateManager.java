package com.lanveto.ai.pel.server.local;

import com.lanveto.ai.pel.operator.PythonOperatorChainTools;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ValidationUtilV2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;

/**
 * Stateful manager that keeps track of a {@link ServerManager}'s state by maintaining a state enum and notifying
 * {@link ServerStateListener}s.
 * As long as there are server log lines, the state manager can relate the last known server log line to the current state,
 * if the log line is changed the state manager will call its listeners to inform them of the newly known state.
 *
 */
public class ServerStateManager {

	/**
	 * Represents the possible server states
	 *
	 */
	public enum ServerState {
		/**
		 * Server is being prepared on disk, but it is not started yet
		 */
		PRE_STARTUP,
		/**
		 * Shortly before a server switches to READY, it is starting up
		 */
		STARTUP,
		/**
		 * A server is in READY state when it has started up and can receive requests
		 */
		READY,
		/**
		 * Shortly before a server is losing access to its resources and code, it is shutting down
		 */
		SHUTDOWN,
		/**
		 * This state indicates that a server lost all resources and should not be pinged anymore since using the server will result in {@link com.lanveto.ai.pel.python.exception.ServerExitException}s
		 */
		FINISHED;
	}

	/**
	 * The log level for script output comes from PythonOperatorChainTools; stderr lines are always
	 * logged as warnings.
	 */
	private static final Consumer<String> LOG_CONSUMER = s -> LogService.getRoot().log(PythonOperatorChainTools.getPythonScriptLogLevel(), "Python script: " + s);
	private static final Consumer<String> ERR_CONSUMER = s -> LogService.getRoot().log(Level.WARNING, "Python error: " + s);
	private final List<ServerStateListener> listeners;
	private volatile ServerState state;

	/**
	 * Creates a new instance with initial state {@link ServerState#PRE_STARTUP}
	 */
	public ServerStateManager() {
		// Copy-on-write lets listeners be registered while output threads are iterating during
		// notification.
		listeners = new CopyOnWriteArrayList<>();
		state = ServerState.PRE_STARTUP;
	}

	public synchronized ServerState getState() {
		return state;
	}

	void registerListener(ServerStateListener listener) {
		ValidationUtilV2.requireNonNull(listener, "listener");
		listeners.add(listener);
	}

	void acceptStdOut(String logLine) {
		LOG_CONSUMER.accept(logLine);
		// Both streams drive the state, so a marker line is recognized on either of them.
		mapLogLineToState(logLine);
	}

	void acceptStdErr(String logLine) {
		ERR_CONSUMER.accept(logLine);
		mapLogLineToState(logLine);
	}

	/**
	 * Plain substring checks in this order; the first match wins. Lines matching none leave the
	 * state unchanged. Transitions are not validated, so a startup line after READY moves the
	 * state back to STARTUP. Listeners are notified on every matching line, even if the state did
	 * not change.
	 */
	private void mapLogLineToState(String logLine) {
		if (logLine.contains("Started server process") || logLine.contains("Starting wrapper server")) {
			state = ServerState.STARTUP;
			listeners.forEach(ServerStateListener::startup);
		} else if (logLine.contains("Application startup complete") || logLine.contains("server listening on")) {
			state = ServerState.READY;
			listeners.forEach(ServerStateListener::ready);
		} else if (logLine.contains("Shutting down") || logLine.contains("server closing")) {
			state = ServerState.SHUTDOWN;
			listeners.forEach(ServerStateListener::shutdown);
		} else if (logLine.contains("Finished server process") || logLine.contains("server closed")) {
			state = ServerState.FINISHED;
			listeners.forEach(ServerStateListener::finished);
		}
	}

}
