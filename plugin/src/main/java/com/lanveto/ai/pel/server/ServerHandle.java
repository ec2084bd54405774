package com.lanveto.ai.pel.server;

/**
 * Everything needed to reach a running Python server: the {@code Authorization} header value, the address (host or
 * host:port), an optional port, the server's id and an optional path below the address.
 */
public class ServerHandle {

	private final char[] credentials;
	private final String address;
	private final String port;
	private final String id;
	private final String path;

	/**
	 * @param credentials the value of the {@code Authorization} header, e.g. {@code Basic ...}
	 * @param address     the host, or host and port
	 * @param port        the port, {@code null} if the address contains it
	 * @param id          the id of the server
	 * @param path        the path of the server below the address, may be {@code null}
	 */
	public ServerHandle(char[] credentials, String address, String port, String id, String path) {
		this.credentials = credentials;
		this.address = address;
		this.port = port;
		this.id = id;
		this.path = path;
	}

	public char[] getCredentials() {
		return credentials;
	}

	public String getAddress() {
		return address;
	}

	public String getPort() {
		return port;
	}

	public String getId() {
		return id;
	}

	public String getPath() {
		return path;
	}

	/**
	 * @return the WebSocket URL of the server, e.g. {@code ws://localhost:8479}
	 */
	public String getWebSocketUrl() {
		return "ws://" + address + (port == null ? "" : ":" + port) + (path == null ? "" : path);
	}

	@Override
	public String toString() {
		// the credentials are left out
		return "ServerHandle{id='" + id + "', url='" + getWebSocketUrl() + "'}";
	}
}
