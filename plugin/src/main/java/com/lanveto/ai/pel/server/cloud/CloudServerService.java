/*
 * Keeps one running Python server per distribution on a remote extension runner, starting servers
 * on demand and stopping them at shutdown. getServerHandle calls tryGetServerHandle, which reuses
 * a cached server if its health check passes within five tries. Otherwise it starts a new one
 * through startServer and caches it. distToServerMap and the shutDownRequested flag are shared
 * across threads. The single-permit semaphore makes server creation and shutdownAllServers run one
 * at a time. A JVM shutdown hook sets the flag and then deletes every cached server, so later
 * requests fail instead of starting servers.
 */
package com.lanveto.ai.pel.server.cloud;

import com.lanveto.ai.pel.distribution.PythonDistributionReference;
import com.lanveto.ai.pel.python.exception.PyRunnerPasswordDecryptionException;
import com.lanveto.ai.pel.python.exception.PythonSDKException;
import com.lanveto.ai.pel.python.exception.PythonScriptRunnerException;
import com.lanveto.ai.pel.python.script.PythonBaseScript;
import com.lanveto.ai.pel.python.settings.PythonSDKSettings;
import com.lanveto.ai.pel.server.ServerHandle;
import com.lanveto.ai.pel.util.AesGcmUtil;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.settings.Settings;
import com.solrevex.telemetry.commons.ObservabilityUtil;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ShutdownHooks;
import com.solrevex.tools.container.Pair;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.stream.Collectors;

/**
 * The CloudServerService class manages a python environment runner server.
 */
public enum CloudServerService {
	INSTANCE;

	/**
	 * Read once when the class initializes. Every call that needs it checks it for null or empty,
	 * so a missing setting fails only when a request is made.
	 */
	private static final String PYEXT_RUNNER_PSK = Settings.getSetting("altair-library", "pysdk.pel.pyExtRunnerSecretKey");
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
	/**
	 * Filled by startServer with the distribution string and the idle-shutdown setting, in that
	 * order.
	 */
	private static final String START_SERVER_REQUEST = """
			{
			    "env_name": "%s",
			    "idle_timeout": "%s"
			}""";
	private static final String HTTP_PROTOCOL = "http://";

	/**
	 * credentials holds the complete Authorization header value, "Basic " plus the Base64 of
	 * client:password.
	 */
	private record CredsPOJO(String client, String password, char[] credentials) {
	}

	;

	/**
	 * One element of the runner's process_list JSON array. isServerAlive compares only id and
	 * status.
	 */
	private record ProcessInfo(@JsonProperty("path") String path,
							   @JsonProperty("env_name") String envName,
							   @JsonProperty("pid") int pid,
							   @JsonProperty("id") String id,
							   @JsonProperty("status") String status) {
	}




	/**
	 * Volatile so request threads see the flag as soon as the shutdown hook sets it. Nothing shown
	 * ever clears it.
	 */
	private volatile boolean shutDownRequested = false;
	/**
	 * One permit lets only one thread at a time either start a server or send shutdown requests
	 * for the cached ones.
	 */
	private final Semaphore shutDownLock = new Semaphore(1);
	/**
	 * Maps each distribution to its server handle and the root process id of the script that
	 * caused the start.
	 */
	private final Map<PythonDistributionReference, Pair<ServerHandle, String>> distToServerMap = new ConcurrentHashMap<>();

	{
		// Runs when the single enum constant is created, so the hook is registered once. The flag
		// is set before the deletes so concurrent callers stop starting servers.
		ShutdownHooks.addShutdownHook(() -> {
			LogService.getRoot().log(Level.INFO, () -> "CloudServerService in ShutdownHook");
			shutDownRequested = true;
			shutdownAllServers();
		});
	}

	/**
	 * Sends a DELETE for every cached server but leaves the map entries in place. If interrupted
	 * while waiting for the permit, it restores the interrupt flag and still sends the deletes
	 * without holding the permit.
	 */
	public void shutdownAllServers() {
		try {
			shutDownLock.acquire();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			shutdownServers(distToServerMap.values().stream().map(Pair::getFirst).collect(Collectors.toList()));
			return;
		}
		try {
			shutdownServers(distToServerMap.values().stream().map(Pair::getFirst).collect(Collectors.toList()));
		} finally {
			shutDownLock.release();
		}
	}

	/**
	 * Retrieves the server for the given distribution. This server can either be a new or already running one.
	 *
	 * @param distRef the distribution reference to get the server
	 * @return a {@link ServerHandle} that points to the running server instance
	 * @throws InterruptedException         when the thread is interrupted
	 * @throws PythonScriptRunnerException  when the server is not responding for this distribution
	 */
	public ServerHandle getServerHandle(PythonDistributionReference distRef, PythonBaseScript script)
			throws InterruptedException, PythonScriptRunnerException {
		// A TimeoutException from the first attempt gets exactly one retry. InterruptedException
		// is rethrown unchanged and every other failure is wrapped in PythonScriptRunnerException.
		try {
			return tryGetServerHandle(distRef, script);
		} catch (TimeoutException e) {
			try {
				return tryGetServerHandle(distRef, script);
			} catch (InterruptedException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new PythonScriptRunnerException("Failed to get server handle for Python server", ex);
			}
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			throw new PythonScriptRunnerException("Failed to get server handle for Python server", e);
		}
	}

	/**
	 * Returns a cached server when one is healthy. It throws when an unreachable cached server was
	 * started for this same root process. Otherwise it starts and caches a new server while
	 * holding the permit.
	 */
	private ServerHandle tryGetServerHandle(PythonDistributionReference distRef, PythonBaseScript script)
			throws InterruptedException, PythonSDKException, ExecutionException, JsonProcessingException, TimeoutException {
		if (shutDownRequested) {
			throw new InterruptedException("Shutdown requested");
		}
		String address = Settings.getSetting("altair-library", "pysdk.pel.pyExtRunnerAddress");
		if (address == null || address.isEmpty()) {
			LogService.getRoot().warning("No extension runner address stored in settings, using localhost");
			address = "localhost:7860";
		}
		address = address.replace(HTTP_PROTOCOL, "");
		LogService.getRoot().log(Level.FINEST, () -> "existing servers: %s".formatted(distToServerMap.toString()));
		Pair<ServerHandle, String> serverHandleAndProcess = distToServerMap.get(distRef);
		ServerHandle serverHandle = serverHandleAndProcess == null ? null : serverHandleAndProcess.getFirst();
		if (serverHandle != null) {
			LogService.getRoot().log(Level.INFO, () -> "existing server handle found, checking if it is healthy");
			// Up to five health checks. The first runs immediately and each later one waits one
			// second, so at most four seconds are spent sleeping on top of the request timeouts.
			for (int i = 0; i < 5; i++) {
				if (i > 0) {
					TimeUnit.SECONDS.sleep(1);
				}
				try {
					if (healthcheck(serverHandle)) {
						LogService.getRoot().log(Level.INFO, () -> "existing server handle is healthy, reusing it");
						return serverHandle;
					} else {
						LogService.getRoot().log(Level.INFO, () -> "existing server handle is unhealthy");
						// if the server process is no longer running, remove it from the map so a new one gets started
						if (i == 1 && !isServerAlive(serverHandle, address)) {
							LogService.getRoot().log(Level.INFO, () -> "existing server handle is not running any more, removing from map");
							distToServerMap.remove(distRef);
							break;
						} else if (i == 1 && !isServerAlive(serverHandle, address)) {
							break;
						}
					}
				} catch (ExecutionException | TimeoutException e) {
					// A timed-out or failed health check counts as one unsuccessful attempt and
					// the loop continues.
					int finalI = i;
					LogService.getRoot().log(Level.INFO, () -> "existing server handle is not responding, attempt " + (finalI + 1));
				}
			}
			// All checks failed here. If the same root process started the cached server, this
			// throws instead of starting a replacement. For example, a stored "p1" and a script
			// root of "p1" raise the error, while a script root of "p2" falls through.
			if (serverHandleAndProcess.getSecond().equals(script.getRootProcessId())) {
				throw new PythonScriptRunnerException("Previously used python server cannot be reached.");
			}
		}
		// The flag is checked again after acquiring the permit because shutdown may have begun
		// while this thread waited.
		shutDownLock.acquire();
		try {
			if (shutDownRequested) {
				throw new InterruptedException("Shutdown requested");
			}
			// If another thread stored a different handle while this one waited, that handle is
			// returned and no second server is started. An absent entry, or the same stale handle,
			// leads to a new start.
			Pair<ServerHandle, String> newHandlePair = distToServerMap.get(distRef);
			if (newHandlePair != null && serverHandle != newHandlePair.getFirst()) {
				serverHandle = newHandlePair.getFirst();
			} else {
				LogService.getRoot().log(Level.FINEST, () -> "existing servers: %s".formatted(distToServerMap.toString()));
				LogService.getRoot().log(Level.INFO, () -> "trying to start a new server");
				serverHandle = startServer(distRef, script, address);
				LogService.getRoot().log(Level.FINEST, "server started successfully, putting it in the map");
				// Replaces any stale entry for this distribution.
				distToServerMap.put(distRef, new Pair<>(serverHandle, script.getRootProcessId()));
				LogService.getRoot().log(Level.FINEST, "server handle put in map");
			}
		} finally {
			shutDownLock.release();
		}
		return serverHandle;
	}

	/**
	 * POSTs to /create on the runner with the shared-key credentials and waits up to 20 seconds.
	 * It requires status 200 and a JSON body with username, encrypted password, id, path and a
	 * status of "running".
	 */
	private ServerHandle startServer(PythonDistributionReference distRef, PythonBaseScript script, String pyExtRunnerAddress)
			throws PythonSDKException, JsonProcessingException, ExecutionException, InterruptedException, TimeoutException {
		if (PYEXT_RUNNER_PSK == null || PYEXT_RUNNER_PSK.isEmpty()) {
			throw new PythonSDKException("No PSK for PyExtRunner provided in settings");
		}
		CredsPOJO credsPOJO = getCredentials();
		HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
		HttpRequest request = ObservabilityUtil.transformHttpRequest(
				HttpRequest.newBuilder()
						.uri(URI.create("%s%s/create".formatted(HTTP_PROTOCOL, pyExtRunnerAddress)))
						.header("Authorization", String.valueOf(credsPOJO.credentials))
						.POST(
								HttpRequest.BodyPublishers.ofString(
										START_SERVER_REQUEST.formatted(
												distRef.getDist().toDistributionString(),
												PythonSDKSettings.getPythonServerIdleShutdown())
								)
						)
						.build(), (message, cause) -> null
		);
		// A timeout here raises TimeoutException, which getServerHandle retries once.
		HttpResponse<String> response = client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).get(20L, TimeUnit.SECONDS);
		int statusCode = response.statusCode();
		LogService.getRoot().log(Level.FINEST, () -> "Start server request finished with exit code " + statusCode);
		if (statusCode != 200) {
			throw new PythonScriptRunnerException("Python server startup failed with exit code " + statusCode + ". Response body: " + response.body());
		}
		String responseBody = response.body();
		if (responseBody == null) {
			throw new PythonScriptRunnerException("Python server startup failed: Empty response body");
		}
		JsonNode responseNode = OBJECT_MAPPER.readTree(responseBody);

		// Extract username and password from this response body (encrypted)
		String username = responseNode.path("username").asText(null);
		String passwordEncrypted = responseNode.path("password").asText(null);

		// Validate that username and password are present
		if (username == null || username.isBlank()) {
			throw new PythonScriptRunnerException("Python server startup failed: Missing username in response");
		}
		if (passwordEncrypted == null || passwordEncrypted.isBlank()) {
			throw new PythonScriptRunnerException("Python server startup failed: Missing password in response");
		}

		// Decrypt the password and build the basic auth credentials for the server
		String decryptedPassword;
		try {
			// Decryption failures are rethrown as PythonScriptRunnerException so callers see one
			// startup error type.
			decryptedPassword = AesGcmUtil.INSTANCE.decryptPasswordFromPython(passwordEncrypted);
		} catch (PyRunnerPasswordDecryptionException e) {
			throw new PythonScriptRunnerException("Python server startup failed: Failed to decrypt password from response", e);
		}
		// Per-server credentials built from the returned username and decrypted password, e.g. "u"
		// and "p" give "Basic dTpw".
		CredsPOJO serverHandleCredsPOJO = new CredsPOJO(username, decryptedPassword, ("Basic " + Base64.getEncoder().encodeToString((username + ":" + decryptedPassword).getBytes(StandardCharsets.UTF_8))).toCharArray());

		// The third constructor argument is passed as null. id and path become null when the
		// response lacks them, which the next check rejects.
		ServerHandle result = new ServerHandle(serverHandleCredsPOJO.credentials, pyExtRunnerAddress, null, responseNode.path("id").asText(null), responseNode.path("path").asText(null));

		// asText() on a missing status returns an empty string, so a response without status also
		// fails here.
		if (!("running".equals(responseNode.path("status").asText())) || (result.getId() == null) || (result.getPath() == null)) {
			LogService.getRoot().log(Level.FINEST, "info missing from response body");
			throw new PythonScriptRunnerException("Python server startup failed. Response body: " + responseBody);
		}

		return result;
	}

	/**
	 * The fixed client name with the shared key, used to authenticate to the runner. healthcheck
	 * also sends it to the server path.
	 */
	private static CredsPOJO getCredentials() throws PythonSDKException {
		if (PYEXT_RUNNER_PSK == null || PYEXT_RUNNER_PSK.isEmpty()) {
			throw new PythonSDKException("No PSK for PyExtRunner provided in settings");
		}
		return new CredsPOJO("pel_user", PYEXT_RUNNER_PSK, ("Basic %s".formatted(Base64.getEncoder().encodeToString(("pel_user:" + PYEXT_RUNNER_PSK).getBytes(StandardCharsets.UTF_8)))).toCharArray());
	}

	/**
	 * Sends the DELETE requests one server at a time. Each reply is replaced by null after five
	 * seconds or on error, so an unreachable server cannot stop the rest, and join waits for each
	 * before moving on.
	 */
	private static void shutdownServers(Collection<ServerHandle> servers) {
		HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
		for (ServerHandle server : servers) {
			HttpRequest request = ObservabilityUtil.transformHttpRequest(
					HttpRequest.newBuilder()
							.uri(URI.create("%s%s/%s".formatted(HTTP_PROTOCOL, server.getAddress(), server.getId())))
							.DELETE()
							.build(), (message, cause) -> null
			);
			client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).completeOnTimeout(null, 5L, TimeUnit.SECONDS).exceptionally(e -> null).join();
		}
	}

	private static boolean healthcheck(ServerHandle serverHandle) throws ExecutionException, InterruptedException, TimeoutException, PythonSDKException {
		CredsPOJO credsPOJO = getCredentials();
		HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
		HttpRequest request = ObservabilityUtil.transformHttpRequest(
				HttpRequest.newBuilder()
						.uri(URI.create("%s%s%s/healthz".formatted(HTTP_PROTOCOL, serverHandle.getAddress(), serverHandle.getPath())))
						.header("Authorization", String.valueOf(credsPOJO.credentials))
						.GET()
						.build(), (message, cause) -> null
		);
		HttpResponse<String> response = client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).get(5L, TimeUnit.SECONDS);
		LogService.getRoot().log(Level.FINE, () -> "Healthcheck for server %s returned with status code %d".formatted(serverHandle.getId(), response.statusCode()));
		return response.statusCode() == 200;
	}

	/*
	Asks the extension runner for its process list and checks whether the process with the id of the
	server handle is listed there with the status "running".
	 */
	private static boolean isServerAlive(ServerHandle serverHandle, String pyExtRunnerAddress) throws ExecutionException, InterruptedException, TimeoutException, JsonProcessingException, PythonSDKException {
		CredsPOJO credsPOJO = getCredentials();
		HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
		HttpRequest request = ObservabilityUtil.transformHttpRequest(
				HttpRequest.newBuilder()
						.header("Authorization", String.valueOf(credsPOJO.credentials))
						.header("Authorization", String.valueOf(credsPOJO.credentials))
						.uri(URI.create("%s%s/process_list".formatted(HTTP_PROTOCOL, pyExtRunnerAddress)))
						.GET()
						.build(), (message, cause) -> null
		);
		// A non-200 reply or a missing body throws, which ends tryGetServerHandle instead of
		// counting as a failed attempt.
		HttpResponse<String> response = client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).get(20L, TimeUnit.SECONDS);
		int statusCode = response.statusCode();
		if (statusCode != 200) {
			throw new PythonScriptRunnerException("Failed to get Python process list to check if the process is alive (exit code: %d). Response was: %s".formatted(statusCode, response.body()));
		}
		String responseBody = response.body();
		if (responseBody == null) {
			throw new PythonScriptRunnerException("Failed to get Python process list to check if the process is alive: Empty response body");
		}
		// Fails with JsonProcessingException if the body is not a JSON array of these records.
		ProcessInfo[] processes = OBJECT_MAPPER.readValue(responseBody, ProcessInfo[].class);
		// The first entry whose id matches decides the result. When no entry matches, the server
		// is treated as gone.
		for (ProcessInfo p : processes) {
			if (serverHandle.getId().equals(p.id())) {
				return "running".equals(p.status());
			}
		}
		return false;
	}
}
