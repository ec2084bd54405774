package com.lanveto.ai.pel.python.script;

import com.lanveto.ai.pel.python.exception.PythonScriptRunnerException;
import com.lanveto.ai.pel.python.exception.PythonScriptStoppedException;
import com.lanveto.ai.pel.python.util.PythonRunnerTools;
import com.lanveto.ai.pel.server.MetaWebSocketListener;
import com.lanveto.ai.pel.server.WebsocketMessageTemplater;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.tools.LogService;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.logging.Level;

/**
 * Web socket listener which handles the execution of one Python script. Binary chunks received between the BOF and
 * EOF control messages are collected into result streams, which are handed over via the result output consumer.
 */
public class SubWebSocketListenerImpl implements SubWebSocketListener {
	/**
	 * Patience that will be attributed to IO actions performed by the WebSocket listener.
	 */
	private static final float PATIENCE_SECONDS = 0.5F;
	/**
	 * Timeout in seconds for sending a single message during a data transfer.
	 */
	private static final long FILE_TRANSFER_TIMEOUT = 10L;
	/**
	 * When we have user-level errors, meaning errors that we know about and want them be handled gracefully, we
	 * communicate a user error from the Python side to the SolreVex side. With the classname of this class set, we
	 * know that we receive this exception.
	 */
	private static final String PYTHON_USER_ERROR_CLASS = "altair_aitools.ext.errors.UserError";
	/**
	 * Execution states of the script handled by this listener.
	 */
	private static final int INITIALIZING = 0;
	/**
	 * States move INITIALIZING -> RUNNING on STARTED, RUNNING -> SUCCESS on FINISHED, and
	 * INITIALIZING or RUNNING -> CANCELING on a shutdown request. CANCELING becomes CANCELED on
	 * STOPPED or a server error, and INITIALIZING or RUNNING becomes ERROR on a failure. SUCCESS,
	 * CANCELED and ERROR are terminal (see isShutDown).
	 */
	private static final int RUNNING = 1;
	private static final int SUCCESS = 2;
	private static final int CANCELED = 3;
	private static final int ERROR = 4;
	private static final int CANCELING = 5;

	private final String executionID;
	private final Set<String> pythonCacheIds;
	private final Map<String, PythonContentProvider> inputProviders;
	private final PythonScriptTask task;
	private final String distString;
	private final BiConsumer<Supplier<ResourceProvider<InputStream, IOException>>, String> setNextResultOutput;
	private final long startTime;
	private final String startMsg;
	/**
	 * Filled only between the BOF and EOF control messages. Read and written under the listener's
	 * lock.
	 */
	private final Queue<byte[]> chunks;
	private List<InputStream> results = new ArrayList<>();
	private boolean bof = false;
	private final AtomicInteger state = new AtomicInteger(INITIALIZING);
	private final String idPrefix;
	private String remoteId;

	/**
	 * Standard constructor for this buffering handler.
	 * @param startMsg                 The message to be sent as soon as we have a connection opened. Normally a
	 *                                  "start"
	 *                                  message as constructed through {@link WebsocketMessageTemplater}.
	 * @param task                     A {@link PythonScriptTask} instance which is used to transmit events to the user
	 *                                  of this {@link SubWebSocketListenerImpl} implementation.
	 * @param distString Non-translatable string representing the distribution the script was run on.
	 * @param setNextResultOutput      Is called to transmit results linked to the operator executed by this handler.
	 * @param executionID Unique 'nonce' which identifies the current operator execution in the server side execution
	 *                    service. It is used when sending stop and control messages.
	 * @param pythonCacheIds           The Python cache ids, stored as an unmodifiable view.
	 * @param inputProviders           The input providers by id, used to answer data requests of the server.
	 */
	SubWebSocketListenerImpl(final String startMsg, final PythonScriptTask task, final String distString,
							 final BiConsumer<Supplier<ResourceProvider<InputStream, IOException>>,String> setNextResultOutput,
							 final String executionID,
							 final Set<String> pythonCacheIds,
							 final Map<String, PythonContentProvider> inputProviders) {
		this.task = task;
		this.distString = distString;
		this.setNextResultOutput = setNextResultOutput;
		this.executionID = executionID;
		// A read-only view, so changes to the caller's set still show through.
		this.pythonCacheIds = Collections.unmodifiableSet(pythonCacheIds);
		this.inputProviders = inputProviders;
		this.startTime = System.currentTimeMillis();
		this.idPrefix = "<execution:" + executionID + "> ";
		this.startMsg = startMsg;
		this.chunks = new LinkedList<>();
	}

	@Override
	public synchronized void onOpen(WebSocket websocket) {
		websocket.sendText(startMsg, true);
	}

	@Override
	public synchronized void onText(WebSocket websocket, JsonNode response) {
		try {
			handleOnText(response, websocket);
		} finally {
			// In finally so the task is completed once a terminal state is reached, even if
			// handling the message threw.
			if (isShutDown()) {
				task.completeScriptTaskAsync();
			}
		}
	}

	@Override
	public synchronized void onError(Throwable error) {
		// Set unconditionally, so this overrides SUCCESS or CANCELED as well.
		state.set(ERROR);
		task.markException(PythonRunnerTools.throwableToException(error));
		task.completeScriptTaskAsync();
	}

	@Override
	public void onClose(int statusCode, String reason) {
		task.completeScriptTaskAsync();
	}

	@Override
	public synchronized void requestShutDown(WebSocket ws) {
		// Only the first request from a non-terminal state sends a stop message. Repeated or late
		// requests do nothing.
		if (state.compareAndSet(INITIALIZING, CANCELING) ||
				state.compareAndSet(RUNNING, CANCELING)) {
			task.markException(new PythonScriptStoppedException());
			sendStopMessage(ws);
		}
	}

	@Override
	public boolean isShutDown() {
		int currentState = state.get();
		return currentState == CANCELED || currentState == ERROR || currentState == SUCCESS;
	}

	@Override
	public String getExecutionId() {
		return executionID;
	}

	@Override
	public Set<String> getPythonCacheIds() {
		return pythonCacheIds;
	}

	@Override
	public synchronized void onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
		// Frames arriving outside BOF..EOF are dropped. Each frame is stored as its own chunk,
		// whatever the last flag says.
		if(bof) {
			byte[] chunk = new byte[data.remaining()];
			data.get(chunk);
			chunks.add(chunk);
		}
	}

	@Override
	public void setRemoteId(String nextRemoteId) {
		this.remoteId = nextRemoteId;
	}

	private void handleOnText(JsonNode response, WebSocket websocket) {
		// The type field must be present, because switching on a null string throws
		// NullPointerException.
		String type = response.path("type").textValue();
		switch (type) {
			case "STARTED":
				logWithID(Level.FINEST, "Script execution started");
				checkedStateTransition(INITIALIZING, RUNNING);
				break;
			case "FINISHED":
				if (checkedStateTransition(RUNNING, SUCCESS)) {
					long runtime = System.currentTimeMillis() - startTime;
					task.markSuccessful(runtime);
					LogService.getRoot().log(Level.FINE, () -> String.format("Python: Ran Python script execution %s via" +
							" distribution %s in %d ms.", executionID, distString, runtime));
				}
				break;
			case "STOPPED":
				if (checkedStateTransition(CANCELING, CANCELED)) {
					logWithID(Level.FINEST, "Script execution canceled");
				}
				break;
			case "FAILED":
			case "ERROR":
				// A failure while canceling counts as the server acknowledging the stop. After a
				// terminal state it is only logged.
				if (state.compareAndSet(INITIALIZING, ERROR) || state.compareAndSet(RUNNING, ERROR)) {
					handleError(response);
				} else if (state.get() == CANCELING) {
					checkedStateTransition(CANCELING, CANCELED);
				} else {
					logWithID(Level.FINE, "Server reported script error: " + response.path("message").textValue());
				}
				break;
			case "OPERATOR_COMPLETED":
				logWithID(Level.FINER, "operator completed");
				// A null supplier together with the remote id marks the end of one operator's
				// results. The RUNNING -> RUNNING transition only checks that the script is still
				// running.
				setNextResultOutput.accept(null, remoteId);
				checkedStateTransition(RUNNING, RUNNING);
				break;
			case "LOG":
				handleLog(response);
				break;
			case "DATA_REQUEST":
				handleDataRequest(response, websocket);
				break;
			case "CONTROL":
				handleControlMessage(response);
				break;
			default:
				logWithID(Level.WARNING, "Received unknown message type: " + type);
		}
	}

	private void handleControlMessage(JsonNode response) {
		String ctrlMsg = response.path("data").path("control_message").textValue();
		if(ctrlMsg != null) {
			switch(ctrlMsg) {
				case "BOF":
					bof = true;
					break;
				case "NEXT":
					// NEXT closes the current result stream and starts collecting the next one
					// within the same transfer.
					results.add(new ByteArrayQueueInputStream(chunks));
                    chunks.clear();
					break;
				case "EOF":
					bof = false;
					results.add(new ByteArrayQueueInputStream(chunks));
                    chunks.clear();
                    // Pins the current list for the supplier. Capturing the field instead would
                    // read the fresh empty list assigned below.
                    List<InputStream> finalCopy = results;
					setNextResultOutput.accept(() -> new InputStreamProv(finalCopy), null);
                    results = new ArrayList<>();
					break;
				case "ERROR":
					bof = false;
					// Discards the streams and chunks collected since BOF.
					results = new ArrayList<>();
					chunks.clear();
					break;
				default:
					logWithID(Level.WARNING, "Received unknown control message: " + ctrlMsg);
			}
		}
	}

	private void handleDataRequest(JsonNode response, WebSocket websocket) {
		JsonNode data = response.path("data");
		String id = data.path("id").textValue();
		if(id != null && inputProviders.containsKey(id)) {
			try {
				// Protocol: BOF, each element's binary message, NEXT between elements, then EOF.
				// Three elements give BOF, d1, NEXT, d2, NEXT, d3, EOF. Every send waits up to
				// FILE_TRANSFER_TIMEOUT seconds while holding the listener's lock.
				sendCtrlMessage(websocket, "BOF")
						.get(FILE_TRANSFER_TIMEOUT, TimeUnit.SECONDS);

				Iterator<PythonContentProvider> dataElements = getDataElements(inputProviders.get(id));
				while(dataElements.hasNext()) {
					PythonContentProvider psp = dataElements.next();
					sendDataElement(websocket, psp.getResourceProvider().call(), dataElements.hasNext());
				}

				sendCtrlMessage(websocket, "EOF")
						.get(FILE_TRANSFER_TIMEOUT, TimeUnit.SECONDS);

			} catch (InterruptedException e) {
				// The interrupt flag is restored, and no ERROR control message is sent.
				task.markException(e);
				state.compareAndSet(RUNNING, ERROR);
				Thread.currentThread().interrupt();
			} catch (Exception e) {
				// Timeouts and provider failures end up here. The server is told via ERROR so it
				// stops waiting for EOF.
				task.markException(e);
				state.compareAndSet(RUNNING, ERROR);
				sendCtrlMessage(websocket, "ERROR");
			}
		} else {
			task.markException(new PythonScriptRunnerException(id == null
					? "Bug: Data request message from server does not contain 'id' field."
					: "Bug: Data request message from server contains unknown 'id': " + id));
			state.compareAndSet(RUNNING, ERROR);
			sendCtrlMessage(websocket, "ERROR");
		}
	}

    private void sendDataElement(WebSocket websocket, ResourceProvider<ByteBuffer, IOException> dataElement,
                                 boolean hasNext) throws IOException, ExecutionException, InterruptedException,
            TimeoutException {
        // The provider is closed even if sending fails.
        try(ResourceProvider<ByteBuffer, IOException> provider = dataElement) {
            while(dataElement.hasNext()) {
                ByteBuffer chunk = dataElement.next();
                logWithID(Level.FINEST, "Sending binary chunk");
                // The last flag is set on an element's final chunk only, so each element goes out
                // as one message split across frames.
                websocket.sendBinary(chunk, !dataElement.hasNext())
                        .get(FILE_TRANSFER_TIMEOUT, TimeUnit.SECONDS);
            }
        }

        if(hasNext) {
            sendCtrlMessage(websocket, "NEXT")
                    .get(FILE_TRANSFER_TIMEOUT, TimeUnit.SECONDS);
        }
    }

    private boolean checkedStateTransition(int expectedValue, int newValue) {
		boolean successful = state.compareAndSet(expectedValue, newValue);
		if(!successful) {
			int stateSnapshot = state.get();
			// Cancellation can race with server messages, so failed transitions while canceling
			// are expected and not logged.
			if(stateSnapshot != CANCELING && stateSnapshot != CANCELED) {
				logWithID(Level.SEVERE, "Bug - Unexpected state transition in SubWebSocketListenerImpl: " +
						stateSnapshot + " -> " + newValue);
			}
		}
		return successful;
	}

	private void sendStopMessage(WebSocket webSocket) {
		// Patience is sent as text, e.g. "0.5".
		String stopMessage = WebsocketMessageTemplater.createStopMessage(executionID, String.valueOf(PATIENCE_SECONDS));
		logWithID(Level.FINEST, "Sending stop message: " + stopMessage);
		webSocket.sendText(stopMessage, true);
	}

	private CompletableFuture<WebSocket> sendCtrlMessage(WebSocket webSocket, String ctrlMsg) {
		String text = WebsocketMessageTemplater.createControlMessage(executionID, ctrlMsg);
		logWithID(Level.FINEST, "Sending ctrl message: " + ctrlMsg);
		return webSocket.sendText(text, true);
	}

	private void handleError(JsonNode response) {
		long runtime = System.currentTimeMillis() - startTime;

		JsonNode data = response.path("data");
		final String errorClass = data.path("classname").textValue();
		JsonNode stackTrace = data.path("stack_trace");
		final List<String> stackTraceLines = new ArrayList<>(stackTrace.size());

		// build the first line for Error parsing before the next loop
		if (!stackTrace.isEmpty()) {
			JsonNode firstTraceLine = stackTrace.get(0);
			stackTraceLines.add(String.format("%s - %s@%s(%s#%s): %s", errorClass, firstTraceLine.path(
							"module").textValue(), firstTraceLine.path("function").textValue(),
					firstTraceLine.path("filename").textValue(), firstTraceLine.path("lineno").asText(),
					response.path("message").textValue()));
		} else {
			stackTraceLines.add(errorClass + ": " + response.path("message").textValue());
		}

		// the remaining stack trace frames
		for (int i = 1; i < stackTrace.size(); i++) {
			JsonNode traceLine = stackTrace.get(i);
			stackTraceLines.add(String.format("\tat %s@%s(%s#%s)", traceLine.path("module").textValue(),
					traceLine.path("function").textValue(), traceLine.path("filename").textValue(),
					traceLine.path("lineno").asText()));
		}

		// write all stack trace lines to the log
		stackTraceLines.forEach(line -> LogService.getRoot().log(Level.SEVERE, () -> line));

		// user errors from Python carry their error id and arguments in the 'parameters' field
		boolean markedError;
		// Both kinds of error are reported with code 500. The run time is logged only if markError
		// reports that it recorded the error.
		if (Objects.equals(errorClass, PYTHON_USER_ERROR_CLASS)) {
			JsonNode errorParams = data.path("parameters");
			String errorId = errorParams.path("id").textValue();
			String[] errorArgs = new ObjectMapper().convertValue(errorParams.path("args"), String[].class);
			markedError = task.markError(500, runtime, errorId, errorArgs);
		} else {
			markedError = task.markError(500, runtime, stackTraceLines.get(0));
		}

		if (markedError) {
			LogService.getRoot().log(Level.FINE, () -> String.format("Python: Ran Python script execution %s via" +
					" distribution %s in %d ms.", executionID, distString, runtime));
		}
	}

	private void handleLog(JsonNode response) {
		JsonNode data = response.path("data");
		String logMessage = data.path("message").textValue();
		String module = data.path("module").textValue();
		String function = data.path("function").textValue();
		if (logMessage != null) {
			LogService.getRoot().log(MetaWebSocketListener.convertLogLevel(data.path("level").textValue()),
					() -> String.format("%s@%s: %s", module, function, logMessage));
		} else {
			logWithID(Level.FINE, "Log message received from server was null");
		}
	}

	private void logWithID(final Level level, final String message) {
		LogService.getRoot().log(level, () -> "Python web socket %s: %s".formatted(idPrefix, message));
	}

	private static Iterator<PythonContentProvider> getDataElements(PythonContentProvider pythonContentProvider) {
		// A collection is sent as one data element per child, separated by NEXT. Anything else is
		// sent as a single element.
		if(pythonContentProvider instanceof PythonInputCollectionProvider) {
			return ((PythonInputCollectionProvider) pythonContentProvider).getChildInputProviders().iterator();
		} else {
			return Collections.singletonList(pythonContentProvider).iterator();
		}
	}
}
