package com.lanveto.ai.pel.server;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Creates the text messages sent to the Python server. Every message is a JSON object
 * {@code {"type": <TYPE>, "data": {"execution_id": <id>, ...}}}.
 */
public enum WebsocketMessageTemplater {
	;

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * @param executionId the id of the execution
	 * @param argsString  the arguments (args.json) of the execution, a JSON object
	 * @return the message that starts the execution
	 * @throws JsonProcessingException if the arguments are no valid JSON
	 */
	public static String createStartMessage(String executionId, String argsString) throws JsonProcessingException {
		ObjectNode message = createMessage("START", executionId);
		((ObjectNode) message.get("data")).set("args", MAPPER.readTree(argsString));
		return message.toString();
	}

	/**
	 * @param executionId the id of the execution
	 * @param patience    the seconds the server may wait for the execution to end, as text
	 * @return the message that stops the execution
	 */
	public static String createStopMessage(String executionId, String patience) {
		ObjectNode message = createMessage("STOP", executionId);
		((ObjectNode) message.get("data")).put("patience", patience);
		return message.toString();
	}

	/**
	 * @param executionId    the id of the execution
	 * @param controlMessage one of {@code BOF}, {@code NEXT}, {@code EOF}, {@code ERROR}
	 * @return the control message of a data transfer
	 */
	public static String createControlMessage(String executionId, String controlMessage) {
		ObjectNode message = createMessage("CONTROL", executionId);
		((ObjectNode) message.get("data")).put("control_message", controlMessage);
		return message.toString();
	}

	/**
	 * @param processId the id of the process that keeps the server alive
	 * @return the message that resets the idle time of the server
	 */
	static String createKeepAliveMessage(String processId) {
		return createMessage("KEEP_ALIVE", processId).toString();
	}

	private static ObjectNode createMessage(String type, String executionId) {
		ObjectNode message = MAPPER.createObjectNode();
		message.put("type", type);
		message.putObject("data").put("execution_id", executionId);
		return message;
	}
}
