/*
 * Pairs a content name with a deferred supplier of byte buffers, checking both when the provider
 * is built.
 */
package com.lanveto.ai.pel.python.script;

import com.solrevex.tools.ValidationUtilV2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

public final class PythonInputProvider implements PythonContentProvider {

	private final String inputName;

	private final Callable<ResourceProvider<ByteBuffer, IOException>> byteBufferSupplier;

	public PythonInputProvider(final String inputName, final Callable<ResourceProvider<ByteBuffer, IOException>> byteBufferSupplier) {
		// The name must be non-empty and the supplier non-null. Otherwise construction fails.
		this.inputName = ValidationUtilV2.requireNonEmptyString(inputName, "inputName");
		this.byteBufferSupplier = ValidationUtilV2.requireNonNull(byteBufferSupplier, "byteBufferSupplier");
	}

	@Override
	public String getContentName() {
		return inputName;
	}

	/**
	 * Returns the stored callable without calling it, so content is produced only when a consumer
	 * invokes it.
	 */
	@Override
	public Callable<ResourceProvider<ByteBuffer, IOException>> getResourceProvider() {
		return byteBufferSupplier;
	}

	@Override
	public String toString() {
		// Only the name is shown, not the content.
		return "PythonInputProvider{" +
				"inputName='" + inputName + '\'' +
				'}';
	}
}
