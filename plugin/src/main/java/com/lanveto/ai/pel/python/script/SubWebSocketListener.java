package com.lanveto.ai.pel.python.script;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.Set;

/**
 * <p>
 *     Transfers outputs and inputs between the EE side, coordinating the python run.
 * </p>
 * <p>
 *     It collects the outputs of `onText` and `onBinary` into {@link PythonContentProvider}.
 * </p>
 * <p>
 *     It requires an implementor to provide the input data as {@link PythonContentProvider}
 *     such that they may assign them to their consumers.
 * </p>
 */
public interface SubWebSocketListener {

	/**
	 * Called when the websocket is opened.
	 * @param ws the websocket.
	 */
	void onOpen(WebSocket ws);

	/**
	 * @param ws the websocket
	 * @param data the payload as a json node.
	 */
	void onText(WebSocket ws, final JsonNode data);

	/**
	 * The error on the channel.
	 * @param error the error.
	 */
	void onError(Throwable error);

	/**
	 * Closes all open stream handlers of this listener, thus ending all reader threads.
	 * @param closeCode error code
	 * @param closeReason error reason
	 */
	void onClose(int closeCode, String closeReason);

	/**
	 * Attempts to end the websocket in an orderly manner and signal the server to shut down.
	 * @param ws the websocket
	 */
	void requestShutDown(WebSocket ws);

	/**
	 * Check if a shutdown has already been scheduled.
	 * @return true iff {@link #requestShutDown(WebSocket)} has been called previously, false otherwise
	 */
	boolean isShutDown();

	/**
	 *
	 * @return the id of this execution as created in this JVM.
	 */
	String getExecutionId();

	/**
	 *
	 * @return the set of ids stemming from python cache outputs.
	 */
	Set<String> getPythonCacheIds();

	/**
	 * Binary payloads may arrive in several fragments. last is true only on the final fragment of
	 * a message.
	 */
	void onBinary(WebSocket ws, ByteBuffer data, boolean last);

	/**
	 * Set the ID of this execution as received from the server.
	 */
	void setRemoteId(String remoteId);


}
