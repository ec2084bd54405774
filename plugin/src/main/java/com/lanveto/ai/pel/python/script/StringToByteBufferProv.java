package com.lanveto.ai.pel.python.script;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.NoSuchElementException;

/**
 * Converts a string to several {@link ByteBuffer}.
 */
public class StringToByteBufferProv implements ResourceProvider<ByteBuffer, IOException> {

	/**
	 * Maximum number of characters converted into an individual buffer given out by this object.
	 */
	private final static int BUFFER_CAPACITY = 65536;

	private final String in;

	private final Charset charset;

	private int position;


	/**
	 * @param in the string to convert to buffers
	 * @param charset to charset to use
	 */
	public StringToByteBufferProv (String in, Charset charset) {
		this.in = in;
		this.charset = charset;
		this.position = 0;
	}

	@Override
	public boolean hasNext() {
		return position < in.length();
	}

	@Override
	public ByteBuffer next() throws IOException {
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		// The limit counts UTF-16 chars, not bytes. For example, 70000 chars give chunks of 65536
		// and 4464.
		int endIndex = Math.min(position + BUFFER_CAPACITY, in.length());
		// do not split a surrogate pair between two buffers
		if (endIndex < in.length() && Character.isHighSurrogate(in.charAt(endIndex - 1))) {
			endIndex--;
		}
		ByteBuffer result = ByteBuffer.wrap(in.substring(position, endIndex).getBytes(charset));
		position = endIndex;
		return result;
	}

	@Override
	public void close() {
	}
}
