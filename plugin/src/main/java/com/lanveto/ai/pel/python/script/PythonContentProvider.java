/*
 * Names one piece of script content and gives a deferred supplier of its bytes as byte buffers.
 */
package com.lanveto.ai.pel.python.script;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

public interface PythonContentProvider {

	String getContentName();

	Callable<ResourceProvider<ByteBuffer, IOException>> getResourceProvider();

}
