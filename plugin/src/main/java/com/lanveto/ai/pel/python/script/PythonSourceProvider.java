package com.lanveto.ai.pel.python.script;

import com.solrevex.tools.FileUtils;
import com.solrevex.tools.ValidationUtilV2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * This content provider is used for providing the code sources for the Python run, which may be a plain Python source
 * (*.py, * .pyc), or a zip file containing multiple sources.
 *
 * @see #getResourceProvider()
 * @see #getContentName()
 */
public final class PythonSourceProvider implements PythonContentProvider {

	/**
	 * Compared against the lower-cased suffix, so entries must be lower case and without a dot.
	 */
	private static final Set<String> VALID_SUFFIXES = new HashSet<>();

	private final String sourceName;
	private final Callable<InputStream> sourceSupplier;

	static {
		VALID_SUFFIXES.add("py");
		VALID_SUFFIXES.add("pyc");
		VALID_SUFFIXES.add("zip");
	}


	/**
	 * Create provider for a Python source which may be plain (*.py or *.pyc) or a zip file
	 *
	 * @param sourceName the name of the source, must NOT be null or empty, must have suffix .py .pyc or .zip, or an IllegalArgumentException is thrown
	 * @param sourceSupplier the source itself, must NOT be null
	 */
	public PythonSourceProvider(String sourceName, Callable<InputStream> sourceSupplier) {
		ValidationUtilV2.requireNonEmptyString(sourceName, "sourceName");
		// The suffix check ignores case, so "Main.PY" passes just like "main.py". The name itself
		// is stored unchanged.
		if (!VALID_SUFFIXES.contains(FileUtils.getSuffixFromFilename(sourceName.toLowerCase(Locale.ENGLISH)))){
			throw new IllegalArgumentException("sourceName does not have supported suffix: " + sourceName);
		}
		this.sourceName = sourceName;
		this.sourceSupplier = ValidationUtilV2.requireNonNull(sourceSupplier, "sourceSupplier");
	}

	@Override
	public String getContentName() {
		return this.sourceName;
	}

	@Override
	public Callable<ResourceProvider<ByteBuffer, IOException>> getResourceProvider() {
		// Each call opens a new stream and reads it fully into one buffer, so the whole source is
		// held in memory. The stream is closed even if reading fails.
		return () -> {
			try(InputStream stream = sourceSupplier.call()) {
				return new SingletonProv<>(ByteBuffer.wrap(stream.readAllBytes()));
			}
		};
	}

	@Override
	public String toString() {
		return "PythonSourceProvider{" +
				"sourceName='" + sourceName + '\'' +
				'}';
	}
}
