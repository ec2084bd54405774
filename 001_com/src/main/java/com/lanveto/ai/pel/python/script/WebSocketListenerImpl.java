/*
 * Drives one Python script run on a server over a WebSocket: on open it sends the start message,
 * then joins text fragments into complete JSON messages and dispatches on their "type" field. An
 * atomic state (initializing, running, success, canceled, error) moves forward by compare-and-set,
 * so the first outcome wins and later messages only close the socket or get logged. Success and
 * error are reported to the task, and a close or socket error closes the server resource and
 * completes the task. stop shares the same state, and a cancellation made before STARTED is
 * finished once the execution ID arrives.
 */
package com.lanveto.ai.pel.python.script;

import com.lanveto.ai.pel.distribution.PythonDistributionReference;
import com.lanveto.ai.pel.python.exception.PythonScriptStoppedException;
import com.lanveto.ai.pel.python.util.PythonRunnerTools;
import com.lanveto.ai.pel.server.local.ServerResource;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.tools.LogService;

import java.net.http.WebSocket;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;

/**
 * Web socket listener impl.
 *
 */
public class WebSocketListenerImpl implements WebSocket.Listener {

    /**
     * One shared mapper parses every incoming message; Jackson mappers can be shared across
     * threads once configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    // patience in seconds sent to the server along with the stop message
    private static final float PATIENCE_SECONDS = 0.5f;

    /**
     * Values held in state; onText and stop leave INITIALIZING or RUNNING only by compare-and-set,
     * so SUCCESS, CANCELED and ERROR are final there, while onError sets ERROR unconditionally.
     */
    private static final int INITIALIZING = 0;
    private static final int RUNNING = 1;
    private static final int SUCCESS = 2;
    private static final int CANCELED = 3;
    private static final int ERROR = 4;

    private static final String LOG_PATTERN = "%s@%s: %s";
    private static final String ERR_PATTERN = "%s - %s@%s(%s#%s): %s";
    private static final String AT_PATTERN = "\tat %s@%s(%s#%s)";

    /**
     * Buffer for the fragments of the current text message, reset after each final fragment; only
     * touched inside the synchronized onText.
     */
    private String message = "";
    /**
     * Null until the STARTED message arrives; volatile because stop may read it through
     * sendStopMessage while onText writes it.
     */
    private volatile String executionID = null;

    private final String startMessage;
    private final PythonScriptTask task;
    private final PythonBaseScript script;
    private final String distString;
    private final ServerResource serverResource;
    private final Consumer<PythonBaseScript> setResultOutputs;
    private final long startTime;
    private final AtomicInteger state = new AtomicInteger(INITIALIZING);

    private final String idPrefix;

    WebSocketListenerImpl(PythonScriptTask task, PythonBaseScript script, PythonDistributionReference distRef, ServerResource serverResource, String startMessage, Consumer<PythonBaseScript> setResultOutputs, long startTime) {
        this.task = task;
        this.script = script;
        this.distString = distRef.getDist().toDistributionString();
        this.serverResource = serverResource;
        this.startMessage = startMessage;
        this.setResultOutputs = setResultOutputs;
        this.startTime = startTime;
        // Prefix put before every logWithID message, e.g. script id "abc" gives "<script:abc> ".
        this.idPrefix = "<script:" + script.getId() + "> ";
    }

    @Override
    public void onOpen(WebSocket webSocket) {
        logWithID(Level.FINER, "Web socket open. Sending start message: " + startMessage);
        webSocket.sendText(startMessage, true);
        // The socket delivers messages only on demand, so each delivery asks for exactly one more
        // here and at the end of onText.
        webSocket.request(1);
    }

    @Override
    public synchronized CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
        if (data == null) {
            logWithID(Level.WARNING, "message from server is null, ignoring");
        } else {
            // A message split into fragments is concatenated here, e.g. "{\"type\":" then
            // "\"LOG\"...}" form one JSON document once last is true.
            message += data;
        }
        if (last) {
            // message can be partial, so wait until complete message is received
            logWithID(Level.FINER, "received message: " + message);
            try {
                JsonNode response = MAPPER.readValue(message, JsonNode.class);
                String type = response.path("type").textValue();
                switch (type) {
                    case "STARTED":
                        logWithID(Level.FINER, "script execution started");
                        // The ID is stored before the state moves to RUNNING, so any stop that
                        // sees RUNNING already has an ID to send.
                        executionID = response.path("execution_id").textValue();
                        // If stop ran while still INITIALIZING it set CANCELED without sending
                        // anything, because no execution ID existed; the deferred STOP is sent now
                        // with the new ID.
                        if (!state.compareAndSet(INITIALIZING, RUNNING) && state.get() == CANCELED) {
                            // update executionID and then handle cancellation
                            sendStopMessage(webSocket);
                        }
                        break;
                    case "FINISHED":
                        // Only a running execution becomes SUCCESS; if it was canceled, the task
                        // already holds the stopped exception and the socket is simply closed.
                        if (state.compareAndSet(RUNNING, SUCCESS)) {
                            handleSuccess();
                            webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "Python script execution success");
                        } else if (state.get() == CANCELED) {
                            webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "Studio process canceled");
                        }
                        break;
                    case "STOPPED":
                        logWithID(Level.FINER, "script execution canceled");
                        // The server confirms a stop, so the state is left as stop set it and only
                        // the socket is closed.
                        webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "Studio process canceled");
                        break;
                    case "FAILED":
                    case "ERROR":
                        // An error may arrive before or after STARTED, so both source states are
                        // tried; the first successful compare-and-set is the only one that reports
                        // the error.
                        if (state.compareAndSet(INITIALIZING, ERROR) || state.compareAndSet(RUNNING, ERROR)) {
                            handleError(response);
                            webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "Python script execution failed");
                        } else if (state.get() == CANCELED) {
                            webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "Studio process stopped");
                        } else {
                            // Reached when the state is already SUCCESS or ERROR, so the error is
                            // only logged and the earlier outcome stands.
                            logWithID(Level.FINER, "server reported script error: " + response.path("message").textValue());
                        }
                        break;
                    case "OPERATOR_COMPLETED":
                        logWithID(Level.FINER, "operator completed");
                        if (script instanceof PythonOperatorScript) {
                            ((PythonOperatorScript) script).progressCallback();
                        }
                        break;
                    case "LOG":
                        handleLog(response);
                        break;
                    default:
                        logWithID(Level.WARNING, "received unknown message type: " + type);
                        break;
                }
            } catch (JsonProcessingException e) {
                logWithID(Level.WARNING, "parsing message from server failed: " + message);
            } finally {
                // Cleared in finally so an unparseable message does not prefix the next one.
                message = "";
            }
        } else {
            // non-final message received i.e. message is partial
            logWithID(Level.FINER, "received partial message, waiting for remainder");
        }
        // Request the next message whatever happened above, or no further messages would be
        // delivered.
        webSocket.request(1);
        return null;
    }

    @Override
    public void onError(WebSocket webSocket, Throwable error) {
        // Overrides any state, including SUCCESS or CANCELED.
        state.set(ERROR);
        logWithID(Level.WARNING, "server reported web socket error: " + error.getMessage());
        task.markException(PythonRunnerTools.throwableToException(error));
        serverResource.close();
        task.completeScriptTaskAsync();
    }

    @Override
    public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
        logWithID(Level.FINER, "web socket has been closed with status code " + statusCode + ". Reason: " + reason);
        // Both onClose and onError release the server resource and complete the task, so every
        // ending path does both.
        serverResource.close();
        task.completeScriptTaskAsync();
        return null;
    }

    public void stop(WebSocket webSocket) {
        // From INITIALIZING no STOP can be sent yet, so only the task is marked; the STARTED
        // branch sends it later. From SUCCESS, ERROR or CANCELED nothing happens.
        if (state.compareAndSet(INITIALIZING, CANCELED)) {
            // if cancelled before the script execution has started
            task.markException(new PythonScriptStoppedException());
        } else if (state.compareAndSet(RUNNING, CANCELED)) {
            // if cancelled while the script is running
            task.markException(new PythonScriptStoppedException());
            sendStopMessage(webSocket);
        }
    }

    /**
     * Builds the STOP JSON by string concatenation; the patience goes as a quoted string, "0.5",
     * together with the current execution ID.
     */
    private void sendStopMessage(WebSocket webSocket) {
        // use a patience to ensure the script has been terminated
        String stopMessage = "{\"type\": \"STOP\"," +
                "\"data\": {\"execution_id\": \"" + executionID + "\"," +
                "\"patience\": \"" + PATIENCE_SECONDS + "\"}}";
        logWithID(Level.FINER, "sending stop message: " + stopMessage);
        webSocket.sendText(stopMessage, true);
    }

    private void handleSuccess() {
        // Runtime in milliseconds from the start time the caller supplied.
        long runtime = System.currentTimeMillis() - startTime;
        final PrivilegedAction<Void> markSuccessful = () -> {
            // Outputs are handed on only when the task accepts the success, so a task that is
            // already finished keeps its earlier result.
            if (task.markSuccessful(runtime)) {
                setResultOutputs.accept(script);
            }
            return null;
        };

        // Runs the marking under this code's own permissions rather than those of the calling
        // code.
        AccessController.doPrivileged(markSuccessful);

        LogService.getRoot().log(
                Level.FINE, () -> String.format("Python: Ran Python script %s via distribution %s in %d ms.", script.getId(), distString, runtime)
        );
    }

    private void handleError(JsonNode response) {
        long runtime = System.currentTimeMillis() - startTime;

        // exception header contains error classname and detail message e.g. ValueError: <message>
        JsonNode data = response.path("data");
        String errorClass = data.path("classname").textValue();
        JsonNode stackTrace = data.path("stack_trace");
        // A missing stack_trace is read as a missing node of size 0, so the list starts empty and
        // the else branch supplies the single header line.
        List<String> stackTraceLines = new ArrayList<>(stackTrace.size());

        if (!stackTrace.isEmpty()) {
            // first trace line contains which function/file threw the exception
            // so use this instead of a normal trace line
            JsonNode firstTraceLine = stackTrace.get(0);
            // The first frame is merged into the header, e.g. "ValueError - mod@run(a.py#12): bad
            // value"; lineno is read as text so numeric values format too.
            stackTraceLines.add(String.format(ERR_PATTERN, errorClass, firstTraceLine.path("module").textValue(),
                    firstTraceLine.path("function").textValue(), firstTraceLine.path("filename").textValue(),
                    firstTraceLine.path("lineno").asText(), response.path("message").textValue()));
        } else {
            // Without frames the header is just "ValueError: bad value".
            stackTraceLines.add(errorClass + ": " + response.path("message").textValue());
        }

        // Remaining frames start at index 1, e.g. "\tat mod@helper(b.py#40)".
        for (int i = 1; i < stackTrace.size(); i++) {
            JsonNode traceLine = stackTrace.get(i);
            stackTraceLines.add(String.format(AT_PATTERN, traceLine.path("module").textValue(), traceLine.path("function").textValue(),
                    traceLine.path("filename").textValue(), traceLine.path("lineno").asText()));
        }

        stackTraceLines.forEach(line -> LogService.getRoot().log(Level.SEVERE, () -> line));

        // The header line becomes the task's error message with code 500; the runtime is logged
        // only if the task accepted the error.
        if (task.markError(500, runtime, stackTraceLines.get(0))) {
            LogService.getRoot().log(
                    Level.FINE, () -> String.format("Python: Ran Python script %s via distribution %s in %d ms.", script.getId(), distString, runtime)
            );
        }
    }

    private void handleLog(JsonNode response) {
        JsonNode data = response.path("data");
        String logMessage = data.path("message").textValue();
        String module = data.path("module").textValue();
        String function = data.path("function").textValue();

        // A log event without a message is not forwarded; a FINE note is written instead.
        if (logMessage != null) {
            LogService.getRoot().log(convertLogLevel(data.path("level").textValue()),
                    () -> String.format(LOG_PATTERN, module, function, logMessage));
        } else {
            logWithID(Level.FINE, "Log message received from server was null");
        }
    }

    private void logWithID(Level level, String message) {
        LogService.getRoot().log(level, () -> idPrefix + message);
    }

    /**
     * Maps Python logging level names to java.util.logging levels: CRITICAL to SEVERE, ERROR and
     * WARNING to WARNING, INFO to INFO, and DEBUG or any unknown name to FINE.
     */
    private static Level convertLogLevel(String logLevel) {
        switch (logLevel) {
            case "CRITICAL":
                return Level.SEVERE;
            case "ERROR":
            case "WARNING":
                return Level.WARNING;
            case "INFO":
                return Level.INFO;
            case "DEBUG":
            default:
                return Level.FINE;
        }
    }
}
