/*
 * Output stream that stores written bytes in fixed-size ByteBuffers and queues each buffer,
 * flipped for reading, once it is full or flushed.
 */
package com.lanveto.ai.pel.python.script;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;

class ChunkedByteBufferOutputStream extends OutputStream {

	private final Queue<ByteBuffer> filledChunks = new ArrayDeque<>();
	private final int bufferSize;
	private ByteBuffer currentChunk;

	ChunkedByteBufferOutputStream(final int bufferSize) {
		if (bufferSize <= 0) {
			throw new IllegalArgumentException("Buffer size must be greater than 0");
		}
		this.bufferSize = bufferSize;
		currentChunk = ByteBuffer.allocate(bufferSize);
	}

	@Override
	public synchronized void write(final int b) throws IOException {
		// A full chunk is queued only when the next byte arrives, not when it fills.
		if (!currentChunk.hasRemaining()) {
			nextBuffer();
		}
		currentChunk.put((byte) b);
	}

	@Override
	public synchronized void write(final byte[] b, int off, int len) throws IOException {
		// Writes are split across chunks. Example: with size 4, writing 10 bytes queues two chunks
		// of 4 and leaves 2 bytes in the current chunk.
		while (len > 0) {
			if (!currentChunk.hasRemaining()) {
				nextBuffer();
			}
			final int canWrite = Math.min(len, currentChunk.remaining());
			currentChunk.put(b, off, canWrite);
			off += canWrite;
			len -= canWrite;
		}
	}

	@Override
	public synchronized void flush() {
		// Only flush queues a partly filled chunk, and an empty one is never queued. Bytes written
		// since the last rotation are missing from getFilledChunks until then.
		if (currentChunk.position() > 0) {
			nextBuffer();
		}
	}

	/**
	 * Returns the live queue, not a snapshot, and without synchronization.
	 */
	public Queue<ByteBuffer> getFilledChunks() {
		return filledChunks;
	}

	private void nextBuffer() {
		// Flipping sets position 0 and the limit to the bytes written. A fresh chunk is then
		// allocated, so queued chunks are never written again.
		currentChunk.flip();
		filledChunks.add(currentChunk);
		currentChunk = ByteBuffer.allocate(bufferSize);
	}

}
