/*
 * Logs every line a local Python server prints and derives its lifecycle state from marker phrases
 * in those lines. Stdout goes to the log at the configured script level and stderr at WARNING, and
 * both streams are scanned. State begins at PRE_STARTUP and is overwritten by any matching line,
 * with no ordering check, so a later line can move it backwards. Each change notifies all
 * registered listeners; ServerManager uses ready, shutdown and finished to release its startup
 * lock.
 */
package com.lanveto.ai.pel.server.local;

import com.lanveto.ai.pel.operator.PythonOperatorExecutionTools;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ValidationUtilV2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.logging.Level;

/**
 * Processes and forwards log messages of a Python Server.
 */
public class ServerStateManager {

	public static enum ServerState {
		PRE_STARTUP, STARTUP, READY, SHUTDOWN, FINISHED
	}

	private static final BiConsumer<String, String> LOG_CONSUMER = (id, message) -> LogService.getRoot()
			.log(PythonOperatorExecutionTools.getPythonScriptLogLevel(), () -> "Python " + id + ": " + message);
	private static final BiConsumer<String, String> ERR_CONSUMER = (id, message) -> LogService.getRoot()
			.log(Level.WARNING, () -> "Python " + id + ": Error - " + message);
	/**
	 * CopyOnWriteArrayList lets registration happen while a notification loop iterates, without
	 * ConcurrentModificationException.
	 */
	private final List<ServerStateListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * Guarded by this object's monitor; getState and mapLogLineToState are both synchronized.
	 */
	private ServerState state = ServerState.PRE_STARTUP;

	public synchronized ServerState getState() {
		return state;
	}

	void registerListener(ServerStateListener listener) {
		ValidationUtilV2.requireNonNull(listener, "listener");
		listeners.add(listener);
	}

	void acceptStdOut(String id, String logLine) {
		LOG_CONSUMER.accept(id, logLine);
		// determine status
		mapLogLineToState(logLine);
	}

	void acceptStdErr(String id, String logLine) {
		ERR_CONSUMER.accept(id, logLine);
		// Stderr lines drive the state too, since marker phrases may appear on either stream.
		mapLogLineToState(logLine);
	}

	/**
	 * Groups are tested in order, so a line containing phrases from two groups takes the first;
	 * listeners run while the monitor is held.
	 */
	private synchronized void mapLogLineToState(String logLine) {
		if (logLine.contains("Started server process") || logLine.contains("Starting wrapper server")) {
			state = ServerState.STARTUP;
			listeners.forEach(ServerStateListener::startup);
		} else if (logLine.contains("Application startup complete") || logLine.contains("server listening on")) {
			state = ServerState.READY;
			listeners.forEach(ServerStateListener::ready);
		} else if (logLine.contains("Shutting down") || logLine.contains("server closing")) {
			state = ServerState.SHUTDOWN;
			listeners.forEach(ServerStateListener::shutdown);
		} else if(logLine.contains("Finished server process") || logLine.contains("server closed")) {
			state = ServerState.FINISHED;
			listeners.forEach(ServerStateListener::finished);
		}
	}
}
