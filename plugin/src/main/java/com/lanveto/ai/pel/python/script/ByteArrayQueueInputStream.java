/*
 * Input stream that reads a sequence of byte arrays back to back, as one continuous stream,
 * consuming a private copy of the queue.
 */
package com.lanveto.ai.pel.python.script;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;

class ByteArrayQueueInputStream extends InputStream {

	private final Queue<byte[]> data;
	private int position = -1;
	private byte[] buffer;

	public ByteArrayQueueInputStream(final Collection<byte[]> data) {
		this.data = new LinkedList<>(data);
	}

	@Override
	public int read() throws IOException {
		// The loop skips empty arrays. Example: arrays {1,2}, {}, {3} read as 1, 2, 3, then -1.
		while (buffer == null || position >= buffer.length) {
			if (data.isEmpty()) {
				return -1;
			} else {
				buffer = data.poll();
				position = 0;
			}
		}
		// Bytes are returned unsigned (0–255), so the byte -1 is 255 and cannot be confused with
		// end of stream.
		return Byte.toUnsignedInt(buffer[position++]);
	}

}
