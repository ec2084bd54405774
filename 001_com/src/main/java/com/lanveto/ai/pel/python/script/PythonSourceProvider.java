package com.lanveto.ai.pel.python.script;

import com.solrevex.tools.FileUtils;
import com.solrevex.tools.ValidationUtilV2;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * An implementation of a {@link PythonStreamProvider}, which basically only wraps the name and source provided to it.
 * Supports .py or .pyc or .zip-files.
 *
 */
public final class PythonSourceProvider implements PythonStreamProvider {

	/**
	 * Filled only by the static initializer and read-only afterwards.
	 */
	private static final Set<String> VALID_SUFFIXES = new HashSet<>();

	static {
		VALID_SUFFIXES.add("py");
		VALID_SUFFIXES.add("pyc");
		VALID_SUFFIXES.add("zip");
	}

	private final String sourceName;
	private final Callable<InputStream> sourceSupplier;

	/**
	 * Creates a new PythonSourceProvider with the given name and source at once.
	 *
	 * @param sourceName
	 * 		the name of the source (with supported file suffix)
	 * @param sourceSupplier
	 * 		the source content, which cannot be {@code null}
	 */
	public PythonSourceProvider(final String sourceName, final Callable<InputStream> sourceSupplier) {
		// Empty names are rejected before the suffix check.
		ValidationUtilV2.requireNonEmptyString(sourceName, "sourceName");
		// The suffix is compared in lower case, so "Main.PY" is accepted. The English locale
		// avoids locale-specific case mapping. The stored name keeps its original case.
		String suffix = FileUtils.getSuffixFromFilename(sourceName.toLowerCase(Locale.ENGLISH));
		if (!VALID_SUFFIXES.contains(suffix)) {
			throw new IllegalArgumentException("sourceName does not have supported suffix: " + sourceName);
		}
		this.sourceName = sourceName;
		this.sourceSupplier = ValidationUtilV2.requireNonNull(sourceSupplier, "sourceSupplier");
	}

	@Override
	public String getContentName() {
		return sourceName;
	}

	@Override
	public Callable<InputStream> getContentSupplier() {
		return sourceSupplier;
	}

	@Override
	public String toString() {
		return "PythonSourceProvider{sourceName='" + sourceName + '\'' + '}';
	}
}
