/* Stand-in for the data science studio's API: stream helpers. */
package com.solrevex.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public final class IOTools {

	private IOTools() {
	}

	/**
	 * Copies all bytes of the input to the output in the calling thread; closes the output if asked.
	 */
	public static void copyStreamSynchronously(InputStream in, OutputStream out, boolean closeOutputStream) throws IOException {
		try {
			in.transferTo(out);
			out.flush();
		} finally {
			if (closeOutputStream) {
				out.close();
			}
		}
	}
}
