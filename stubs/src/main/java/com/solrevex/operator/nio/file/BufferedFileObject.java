/* Stand-in for the data science studio's API: a file held in memory. */
package com.solrevex.operator.nio.file;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Objects;

/**
 * A {@link FileObject} whose bytes are held in memory.
 */
public class BufferedFileObject extends FileObject {

	private static final long serialVersionUID = 1L;

	private final byte[] buffer;

	public BufferedFileObject(byte[] buffer) {
		this.buffer = Objects.requireNonNull(buffer, "buffer");
	}

	/**
	 * @return the bytes (not a copy)
	 */
	public byte[] getBuffer() {
		return buffer;
	}

	@Override
	public InputStream openStream() {
		return new ByteArrayInputStream(buffer);
	}

	@Override
	public long getLength() {
		return buffer.length;
	}

	@Override
	public String toString() {
		return "File (" + buffer.length + " bytes)";
	}
}
