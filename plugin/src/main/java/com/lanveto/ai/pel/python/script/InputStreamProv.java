/*
 * Hands out a fixed set of input streams one at a time in their original order. It also closes
 * whichever streams have not yet been taken.
 */
package com.lanveto.ai.pel.python.script;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;

public class InputStreamProv implements ResourceProvider<InputStream, IOException> {

	private final Queue<InputStream> streams;

	public InputStreamProv(final Collection<InputStream> streams) {
		this.streams = new LinkedList<>(streams);
	}

	@Override
	public void close() throws IOException {
		IOException exception = null;
		// Streams already returned by next are no longer queued, so closing them is up to the
		// caller. Every remaining stream is attempted, and only the last failure is thrown.
		for (final var stream : streams) {
			try {
				stream.close();
			} catch (final IOException e) {
				exception = e;
			}
		}
		if (exception != null) {
			throw exception;
		}
	}

	@Override
	public boolean hasNext() {
		return !streams.isEmpty();
	}

	@Override
	public InputStream next() {
		// Throws NoSuchElementException once all streams have been taken.
		return streams.remove();
	}

}
