/*
 * Groups several content providers under one name. It serves as a container only and never
 * supplies bytes itself.
 */
package com.lanveto.ai.pel.python.script;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class PythonInputCollectionProvider implements PythonContentProvider {

	private final String inputName;

	private final List<PythonContentProvider> inputProviders;

	public List<PythonContentProvider> getChildInputProviders() {
		return inputProviders;
	}

	public PythonInputCollectionProvider(final String inputName, final List<PythonContentProvider> inputProviders) {
		this.inputName = inputName;
		// This is an unmodifiable view, so later changes to the caller's list still show through
		// it. The name is not checked here.
		this.inputProviders = Collections.unmodifiableList(inputProviders);
	}

	@Override
	public String getContentName() {
		return inputName;
	}

	@Override
	public Callable<ResourceProvider<ByteBuffer, IOException>> getResourceProvider() {
		// Callers must check for this type and read each child's buffers instead.
		throw new UnsupportedOperationException("PythonInputCollectionProvider cannot supply byte buffer stream. Use byte buffer streams of children instead.");
	}

}
