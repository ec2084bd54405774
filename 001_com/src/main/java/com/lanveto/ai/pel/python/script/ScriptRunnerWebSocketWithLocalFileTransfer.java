package com.lanveto.ai.pel.python.script;

import com.lanveto.ai.pel.distribution.PythonDistributionReference;
import com.lanveto.ai.pel.python.exception.PythonScriptRunnerException;
import com.lanveto.ai.pel.python.util.PythonRunnerTools;
import com.lanveto.ai.pel.server.local.ServerResource;
import com.lanveto.ai.pel.server.local.ServerService;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.logging.Level;

/**
 * An {@link AbstractScriptRunnerWithLocalFileTransfer} that is used to run Python scripts via a web socket connection
 * to a local Python server opened for the given distribution reference. Inputs are written to and results are read
 * from the local file system.
 *
 */
class ScriptRunnerWebSocketWithLocalFileTransfer extends AbstractScriptRunnerWithLocalFileTransfer {

	private final AtomicReference<Callable<Void>> terminator = new AtomicReference<>(() -> null);

	private PythonScriptTask task;

	@Override
	public Callable<Void> createRunner(PythonDistributionReference distRef, PythonBaseScript script) {
		task = new PythonScriptTaskLocalFiles(script);
		// Registered before anything runs, so failures while the server starts or the socket opens
		// can still clean up.
		task.setCleanupRunnable(this::cleanupRun);

		return () -> {

			// start server
			long startTime = System.currentTimeMillis();
			ServerResource serverResource = ServerService.INSTANCE.openServerResource(distRef, script);

			try {
				List<PythonStreamProvider> inputProviders = script.createInputProviders(inputsDir);
				PythonRunnerTools.writeContentToDisk(inputProviders, inputsDir);

				// build web socket listener and create web socket
				WebSocketListenerImpl socketListener = new WebSocketListenerImpl(
						task, script, distRef, serverResource, createStartMessage(inputProviders), this::setResultOutputs, startTime);
				CompletableFuture<WebSocket> wsFuture = initWebSocket(serverResource, socketListener);

				// Set only after the socket build has begun; a stop before this point is a no-op.
				terminator.set((Callable<Void>) () -> {
					// Stop reaches the listener only once the socket has opened; if opening fails,
					// the error handler in initWebSocket ends the task instead.
					wsFuture.thenAccept(socketListener::stop);
					return null;
				});
			} catch (Exception e) {
				// if anything fails upon send start: handle it
				serverResource.close();
				task.markException(e);
				LogService.getRoot().log(Level.WARNING, "script runner failed with error : " + e.getMessage());
				task.completeScriptTaskAsync();
			}

			return null;
		};
	}

	@Override
	public Supplier<Callable<Void>> createStopCallback() {
		return terminator::get;
	}

	@Override
	public PythonScriptTask getTask() {
		return task;
	}

	private CompletableFuture<WebSocket> initWebSocket(ServerResource serverResource, WebSocketListenerImpl socketListener) {
		return HttpClient.newBuilder()
				.build().newWebSocketBuilder()
				.header("Authorization", new String(serverResource.getCredentials()))
				.buildAsync(URI.create("ws://localhost:" + serverResource.getPort()), socketListener)
				.whenCompleteAsync((webSocket, error) -> { // this may experience delays as it waits for the web socket being set up, so has to be async!
					// Mirrors the failure handling in createRunner: close the server, mark the
					// exception, complete the task.
					if (error != null) {
						LogService.getRoot().log(Level.WARNING, "failed to open web socket : " + error.getMessage());
						serverResource.close();
						task.markException(PythonRunnerTools.throwableToException(error));
						task.completeScriptTaskAsync();
					}
				});
	}

	private static String createStartMessage(List<PythonStreamProvider> inputProviders) throws Exception {
		// An args.json input is required; without it, a PythonScriptRunnerException is thrown. The
		// stream is closed by try-with-resources.
		try (InputStream args = inputProviders.stream()
				.filter(e -> "args.json".equals(e.getContentName()))
				.findFirst().orElseThrow(
						() -> new PythonScriptRunnerException(I18N.getErrorMessage("error.pel.script_runner.missing_args"))
				).getContentSupplier().call()) {
			String argsString = new String(args.readAllBytes(), StandardCharsets.UTF_8);
			// The file content is inserted unescaped, so it must be valid JSON. Example: {"a":1}
			// gives {"type": "START","data": {"a":1}}.
			return "{\"type\": \"START\"," +
					"\"data\": " + argsString + "}";
		}
	}
}
