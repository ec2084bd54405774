/*
 * Uses two 64 KiB buffers in turn and always reads one chunk ahead. That is how hasNext can answer
 * without blocking.
 */
package com.lanveto.ai.pel.python.script;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.NoSuchElementException;

/**
 * Provides the content of an input stream as a sequence of byte buffers.
 *
 */
public class InputStreamToByteBufferProv implements ResourceProvider<ByteBuffer, IOException> {

	public static final int CAPACITY = 65536;
	private final InputStream in;
	private ByteBuffer buffer;
	private ByteBuffer next;
	private boolean hasNext;

	public InputStreamToByteBufferProv(final InputStream in) throws IOException {
		this.in = in;
		buffer = ByteBuffer.allocate(CAPACITY);
		// The first chunk is read here, so construction can block or throw IOException.
		next = fillBuffer(ByteBuffer.allocate(CAPACITY));
	}

	@Override
	public boolean hasNext() {
		return hasNext;
	}

	@Override
	public ByteBuffer next() throws IOException {
		if (!hasNext) {
			throw new NoSuchElementException();
		}
		// The buffer returned by the previous call is cleared and refilled for read-ahead. Callers
		// must finish with a returned buffer before calling next again.
		final ByteBuffer cleanBuffer = buffer.clear();
		buffer = next;
		next = fillBuffer(cleanBuffer);
		return buffer;
	}

	@Override
	public void close() throws IOException {
		in.close();
	}

	private ByteBuffer fillBuffer(final ByteBuffer cleanBuffer) throws IOException {
		// Each chunk takes one read call, so chunks may be shorter than 65536 bytes before the
		// end. Example: 100000 bytes read fully give 65536, then 34464, then hasNext is false.
		final int limit = in.read(cleanBuffer.array(), 0, cleanBuffer.capacity());
		hasNext = limit != -1;
		if (hasNext) {
			// Position stays 0 and the limit marks the bytes read, so the buffer is ready to read
			// as returned.
			cleanBuffer.limit(limit);
		}
		return cleanBuffer;
	}

}
