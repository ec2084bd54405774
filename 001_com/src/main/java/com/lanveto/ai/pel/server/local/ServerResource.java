package com.lanveto.ai.pel.server.local;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * {@link AutoCloseable} resource that wraps a {@link ServerManager} and thus keeps track of a single local server's active usages.
 *
 */
public class ServerResource implements AutoCloseable {

	private final ServerManager reference;
	/**
	 * Makes close idempotent: the usage count is decremented only once per resource, even if close
	 * is called repeatedly.
	 */
	private final AtomicBoolean closed = new AtomicBoolean(false);

	ServerResource(ServerManager reference) {
		this.reference = reference;
	}

	/**
	 * Returns the credentials for authentication with the server
	 *
	 * @return the server credentials
	 */
	public char[] getCredentials() {
		return reference.getCredentials();
	}

	/**
	 * Returns the port the server is running on
	 *
	 * @return the port as string
	 */
	public String getPort() {
		return reference.getPort();
	}

	@Override
	public void close() {
		if (closed.compareAndSet(false, true)) {
			try {
				reference.closeResource();
			} catch (InterruptedException e) {
				// reset interruption state
				Thread.currentThread().interrupt();
			}
		}
	}

}
