package com.lanveto.ai.pel.python.script;

import com.lanveto.ai.pel.distribution.PythonDistributionReference;
import com.lanveto.ai.pel.python.exception.PythonScriptRunnerException;
import com.lanveto.ai.pel.python.util.PythonRunnerTools;
import com.lanveto.ai.pel.server.WebsocketMessageTemplater;
import com.lanveto.ai.pel.server.WebsocketService;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;

import java.io.IOException;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.logging.Level;

/**
 * This script runner runs the desired Python runner remotely by establishing a websocket connection
 * and delegating the script execution.
 * Parameter transfer via sockets.
 */
class ScriptRunnerWebSocketWithNetworkFileTransfer extends AbstractScriptRunnerWithNetworkFileTransfer {

	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	private final AtomicReference<Callable<Void>> terminator = new AtomicReference<>(() -> null);
	private PythonScriptTask task;

	@Override
	public Callable<Void> createRunner(PythonDistributionReference distRef, final PythonBaseScript script) {
		task = new PythonScriptTaskNetworkFileTransfer(script);
		// Cleanup is registered before the runner callable runs, so every failure path below can
		// release resources.
		task.setCleanupRunnable(this::cleanupRun);

		return () -> {
			try {
				// create the input providers that make input data and arguments available when socket is open
				Map<String, PythonContentProvider> inputProviders = script.createInputProviders(null);
				// A fresh random id for each run, passed to the listener as the id created in this
				// JVM.
				String executionId = UUID.randomUUID().toString();
				// Throws PythonScriptRunnerException if no "args.json" input exists. The catch
				// below then handles it like any other setup failure.
				String argsString = extractArgsString(inputProviders);
				// create listener
				SubWebSocketListener socketListener = new SubWebSocketListenerImpl(
						WebsocketMessageTemplater.createStartMessage(executionId, argsString),
						task, distRef.getDist().toDistributionString(),
						this::setNextResultOutput, executionId, extractCacheIds(argsString), inputProviders);

				// register listener and make server start
				CompletableFuture<WebSocket> wsFuture =
						WebsocketService.INSTANCE.registerListener(distRef, script, socketListener);
				// catch error of socket startup and put in result
				wsFuture.whenCompleteAsync((webSocket, error) -> {
					if (error != null) {
						LogService.getRoot().log(Level.WARNING, () -> "failed to open web socket : " + error.getMessage());
						task.markException(PythonRunnerTools.throwableToException(error));
						task.completeScriptTaskAsync();
					}
				});

				// register terminator that cancels start of websocket and requests shutdown
				terminator.set(() -> {
					// If the cancel takes effect, wsFuture completes with a CancellationException,
					// which the handler above records as the task's exception. If the socket was
					// already open, the cancel does nothing and the shutdown request below runs
					// instead.
					wsFuture.cancel(false);
					// if WebSocket exists, use socketListener to attempt graceful shutdown
					wsFuture.thenAccept(socketListener::requestShutDown);
					return null;
				});
			} catch (Exception e) {
				// mark and complete exceptional execution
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

	/**
	 * Each buffer is decoded on its own, so a provider must not split a UTF-8 character across two
	 * buffers.
	 */
	static String extractArgsString(Map<String, PythonContentProvider> inputProviders) throws Exception {
		try(ResourceProvider<ByteBuffer, IOException> resourceProvider = Optional
				.ofNullable(inputProviders.get("args.json"))
				.orElseThrow(() -> new PythonScriptRunnerException(I18N.getErrorMessage("error.pel.script_runner.missing_args")))
				.getResourceProvider().call()) {
			StringBuilder builder = new StringBuilder();
			while (resourceProvider.hasNext()) {
				ByteBuffer next = resourceProvider.next();
				builder.append(StandardCharsets.UTF_8.decode(next));
			}
			return builder.toString();
		}
	}


	/**
	 * Extracts the python-cache ids from the args.
	 * These correspond   1-1 to data elements in a special directory in the cache.
	 * These are used to check the execution status of the run and finally retrieve them.
	 * @param argsString the whole json arguments
	 * @return a set of python cache ids
	 * @throws JsonProcessingException if json is malformed
	 * @throws PythonScriptRunnerException if the json does not follow the conventions.
	 */
	static Set<String> extractCacheIds(String argsString) throws JsonProcessingException, PythonScriptRunnerException {
		// A missing "functions" key yields a missing node, which is not an array, so it fails the
		// same way as a non-array value.
		JsonNode jsonNode = OBJECT_MAPPER.readTree(argsString);

		JsonNode functions = jsonNode.path("functions");

		Set<String> ids = new HashSet<>();
		if (functions.isArray()) {
			for (int i = 0; i < functions.size(); i++) {
				JsonNode outputs = functions.path(i).path("outputs");
				if (outputs.isArray()) {
					for (int j = 0; j < outputs.size(); j++) {
						// Outputs with an integer max_hits are skipped whatever their target.
						JsonNode maxHits = outputs.path(j).path("max_hits");
						if (maxHits.isInt()) {
							// this is a tuning parameter: is always written to explorer
						} else {
							// this is not a tuning parameter: check if target == python
							JsonNode target = outputs.path(j).path("target");
							if (target.isTextual() && "python".equals(target.asText())) {
								// numeric tuning results with max_hits number should NOT be added, others should
								JsonNode id = outputs.path(j).path("id");
								// A non-text id is skipped silently. Only a repeated id throws,
								// for example two python outputs that both have id "a".
								if (id.isTextual()) {
									if (!ids.add(id.asText())) {
										throw new PythonScriptRunnerException("Bug: duplicate python cache id");
									}
								}
							}
						}
					}

				}
			}
		} else {
			throw new PythonScriptRunnerException("Bug: 'functions' in json must be an array");
		}

		return ids;

	}

}
