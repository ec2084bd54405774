package com.lanveto.ai.pel.server;

import com.lanveto.ai.pel.distribution.PythonDistributionReference;
import com.lanveto.ai.pel.python.script.PythonBaseScript;
import com.lanveto.ai.pel.python.script.PythonOperatorScript;
import com.lanveto.ai.pel.python.script.SubWebSocketListener;
import com.lanveto.ai.pel.python.settings.PythonSDKSettings;
import com.lanveto.ai.pel.server.cloud.CloudServerService;
import com.lanveto.ai.pel.server.local.LocalServerService;
import com.solrevex.tools.LogService;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Connects executions to the Python server of their distribution: the cloud server if
 * {@link PythonSDKSettings#isOnCloud()}, the local one otherwise. Every execution gets its own WebSocket connection.
 * <p>
 * It also remembers every server connected to, so that Python can fetch objects kept by another server (see
 * {@link #getRemoteSources()}), and keeps the servers used by a running process from shutting down when idle by
 * sending keep-alive messages until {@link #shutdownKeepAliveMechanism(String)} is called for the process.
 */
public enum WebsocketService {
	INSTANCE;

	private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(30);

	private final HttpClient httpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
	private final Map<String, Map<String, String>> remoteSources = new ConcurrentHashMap<>();
	private final Map<String, Map<String, CompletableFuture<WebSocket>>> keepAliveSockets = new HashMap<>();
	private final Map<String, ScheduledFuture<?>> keepAliveTasks = new HashMap<>();
	private final ScheduledExecutorService keepAliveExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "python-server-keep-alive");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * Gets (and if needed starts) the server of the distribution and opens a WebSocket connection to it for the
	 * execution of the listener. The listener sends its start message once the connection is open.
	 *
	 * @param distRef  the distribution
	 * @param script   the script to execute
	 * @param listener the listener of the execution
	 * @return a future of the open WebSocket; cancelling it before the connection opened prevents the execution
	 */
	public CompletableFuture<WebSocket> registerListener(PythonDistributionReference distRef, PythonBaseScript script,
														 SubWebSocketListener listener) {
		CompletableFuture<WebSocket> result = new CompletableFuture<>();
		CompletableFuture.supplyAsync(() -> {
			try {
				return PythonSDKSettings.isOnCloud() ? CloudServerService.INSTANCE.getServerHandle(distRef, script)
						: LocalServerService.INSTANCE.getServerHandle(distRef, script);
			} catch (Exception e) {
				throw new CompletionException(e);
			}
		}).thenCompose(handle -> {
			remoteSources.put(handle.getId(), Map.of("url", handle.getWebSocketUrl(),
					"authorization", new String(handle.getCredentials())));
			listener.setRemoteId(handle.getId());
			if (script instanceof PythonOperatorScript) {
				startKeepAlive(script.getRootProcessId(), handle);
			}
			return openWebSocket(handle, new MetaWebSocketListener(listener, result::isCancelled));
		}).whenComplete((webSocket, error) -> {
			if (error != null) {
				result.completeExceptionally(error instanceof CompletionException && error.getCause() != null
						? error.getCause() : error);
			} else if (!result.complete(webSocket)) {
				// cancelled meanwhile
				webSocket.abort();
			}
		});
		return result;
	}

	/**
	 * @return for every server connected to, by its id: its WebSocket {@code url} and the value of the
	 * {@code authorization} header
	 */
	public Map<String, Map<String, String>> getRemoteSources() {
		return new HashMap<>(remoteSources);
	}

	/**
	 * Stops the keep-alive messages for the servers used by the given process and closes their connections.
	 *
	 * @param rootProcessId the id of the root process
	 */
	public synchronized void shutdownKeepAliveMechanism(String rootProcessId) {
		ScheduledFuture<?> task = keepAliveTasks.remove(rootProcessId);
		if (task != null) {
			task.cancel(false);
		}
		Map<String, CompletableFuture<WebSocket>> sockets = keepAliveSockets.remove(rootProcessId);
		if (sockets != null) {
			sockets.values().forEach(f -> f.thenAccept(ws -> ws.sendClose(WebSocket.NORMAL_CLOSURE, "process ended")));
		}
	}

	private CompletableFuture<WebSocket> openWebSocket(ServerHandle handle, WebSocket.Listener listener) {
		return httpClient.newWebSocketBuilder()
				.header("Authorization", new String(handle.getCredentials()))
				.connectTimeout(CONNECT_TIMEOUT)
				.buildAsync(URI.create(handle.getWebSocketUrl()), listener);
	}

	private synchronized void startKeepAlive(String rootProcessId, ServerHandle handle) {
		Map<String, CompletableFuture<WebSocket>> sockets = keepAliveSockets.computeIfAbsent(rootProcessId, id -> {
			long period = Math.max(1, PythonSDKSettings.getPythonServerIdleShutdown() / 2);
			keepAliveTasks.put(id, keepAliveExecutor.scheduleAtFixedRate(() -> sendKeepAlive(id), period, period,
					TimeUnit.SECONDS));
			return new HashMap<>();
		});
		sockets.computeIfAbsent(handle.getId(), id -> openWebSocket(handle, new WebSocket.Listener() {
		}));
	}

	private synchronized void sendKeepAlive(String rootProcessId) {
		Map<String, CompletableFuture<WebSocket>> sockets = keepAliveSockets.get(rootProcessId);
		if (sockets == null) {
			return;
		}
		String message = WebsocketMessageTemplater.createKeepAliveMessage(rootProcessId);
		// connections to servers that are gone are dropped, a new server gets a new id and connection
		sockets.values().removeIf(f -> f.isCompletedExceptionally() || f.isDone() && f.join().isOutputClosed());
		sockets.values().forEach(f -> f.thenAccept(ws -> ws.sendText(message, true).exceptionally(e -> {
			LogService.getRoot().log(Level.FINE, () -> "Python server keep-alive failed: " + e.getMessage());
			return ws;
		})));
	}
}
