package com.lanveto.ai.pel.server;

import com.lanveto.ai.pel.python.exception.PythonScriptRunnerException;
import com.lanveto.ai.pel.python.script.SubWebSocketListener;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.solrevex.tools.LogService;

import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletionStage;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;

/**
 * The {@link WebSocket.Listener} of the connection of one execution. It puts text fragments together, parses them as
 * JSON and hands them, and the binary fragments, to the {@link SubWebSocketListener} of the execution. Once the
 * execution reached its end, the connection is closed.
 */
public class MetaWebSocketListener implements WebSocket.Listener {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final SubWebSocketListener subListener;
	private final BooleanSupplier cancelled;
	private final StringBuilder text = new StringBuilder();

	/**
	 * @param subListener the listener of the execution
	 * @param cancelled   tells whether the execution was cancelled before the connection opened
	 */
	public MetaWebSocketListener(SubWebSocketListener subListener, BooleanSupplier cancelled) {
		this.subListener = subListener;
		this.cancelled = cancelled;
	}

	@Override
	public void onOpen(WebSocket webSocket) {
		if (cancelled.getAsBoolean()) {
			webSocket.abort();
			return;
		}
		subListener.onOpen(webSocket);
		webSocket.request(1);
	}

	@Override
	public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
		text.append(data);
		if (last) {
			String message = text.toString();
			text.setLength(0);
			try {
				JsonNode response = MAPPER.readTree(message);
				String executionId = response.path("execution_id").textValue();
				if (executionId != null && !executionId.equals(subListener.getExecutionId())) {
					LogService.getRoot().log(Level.WARNING, () -> "Python web socket: ignoring message of execution " + executionId);
				} else {
					subListener.onText(webSocket, response);
				}
			} catch (JsonProcessingException e) {
				LogService.getRoot().log(Level.WARNING, () -> "Python web socket: parsing message from server failed: " + message);
			}
			closeIfDone(webSocket);
		}
		webSocket.request(1);
		return null;
	}

	@Override
	public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
		subListener.onBinary(webSocket, data, last);
		webSocket.request(1);
		return null;
	}

	@Override
	public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
		if (!subListener.isShutDown()) {
			subListener.onError(new PythonScriptRunnerException("Python server closed the connection (" + statusCode + " " + reason + ")"));
		}
		subListener.onClose(statusCode, reason);
		return null;
	}

	@Override
	public void onError(WebSocket webSocket, Throwable error) {
		LogService.getRoot().log(Level.WARNING, () -> "Python web socket error: " + error.getMessage());
		subListener.onError(error);
	}

	private void closeIfDone(WebSocket webSocket) {
		if (subListener.isShutDown() && !webSocket.isOutputClosed()) {
			webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "execution ended");
		}
	}

	/**
	 * Converts the name of a Python log level.
	 *
	 * @param logLevel {@code CRITICAL}, {@code ERROR}, {@code WARNING}, {@code INFO} or {@code DEBUG}
	 * @return the matching level, {@link Level#FINE} for any other
	 */
	public static Level convertLogLevel(String logLevel) {
		if (logLevel == null) {
			return Level.FINE;
		}
		return switch (logLevel) {
			case "CRITICAL" -> Level.SEVERE;
			case "ERROR", "WARNING" -> Level.WARNING;
			case "INFO" -> Level.INFO;
			default -> Level.FINE;
		};
	}
}
