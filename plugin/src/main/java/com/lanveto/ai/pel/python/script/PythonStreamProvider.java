package com.lanveto.ai.pel.python.script;

import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * Implementations of this interface allow a Python script to provide the arguments file or the main script
 * file by name together with a {@link Callable} that supplies an {@link InputStream} of the content.
 *
 */
public interface PythonStreamProvider {

	/**
	 * The name of the content this stream provides, which becomes the file name of the file on disk, e.g., {@code
	 * "myfile.py"} or {@code "args.json"}. Python functionality imports via the {@code import} directive using the file
	 * name without the extension, e.g., {@code "import myfile"} will look for the file {@code "myfile.py"} in the <code>sys.path</code>.
	 *
	 * @return the name
	 */
	String getContentName();

	/**
	 * A callable that opens an {@link InputStream} of the content, which is to be read and closed by the caller.
	 *
	 * @return the callable supplying the content stream
	 */
	Callable<InputStream> getContentSupplier();

}
