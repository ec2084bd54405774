/*
 * Describes one script run: a unique id plus lazy providers that the runners call with a
 * directory. That directory is the working directory for arguments and the inputs directory for
 * sources and inputs. The expected outputs list is what runners fill in as results arrive.
 * Standard output and error consumers are only stored, and neither consumer is checked for null.
 */
package com.lanveto.ai.pel.python.script;

import com.lanveto.ai.pel.python.exception.PythonSDKException;
import com.lanveto.ai.pel.python.script.result.ScriptOutput;
import com.solrevex.tools.FunctionWithThrowable;
import com.solrevex.tools.ValidationUtilV2;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Base class for Python scripts.
 * If you are unsure which sub class to create then you should create a {@link PythonCodeScript}.
 *
 */
public abstract class PythonBaseScript {

	/**
	 * Matches slash, backslash, colon, angle brackets, asterisk, question mark, double quote and
	 * pipe. None of these may appear in the id, because runners use the id as a directory name.
	 */
	private static final String BLACKLISTED_REGEX = "[\\/\\\\\\:\\<\\>\\*\\?\\\"\\|]";

	private final String id;

	/**
	 * May be null, in which case createArguments yields an empty list.
	 */
	private final FunctionWithThrowable<Path, List<String>, PythonSDKException> argProvider;
	/**
	 * The three providers below defer work until a runner supplies a directory, so nothing is read
	 * at construction.
	 */
	private final FunctionWithThrowable<Path, List<PythonContentProvider>, Exception> sourceProviders;
	private final FunctionWithThrowable<Path, Map<String, PythonContentProvider>, Exception> inputProviders;
	private final List<ScriptOutput> expectedOutputs;

	private final Consumer<String> stdOutConsumer;
	private final Consumer<String> stdErrConsumer;

	/**
	 * Not checked here, and it may be null when a subclass passes null.
	 */
	private final String rootProcessId;

	protected PythonBaseScript(final String idPrefix, final String rootProcessId, final FunctionWithThrowable<Path, List<String>, PythonSDKException> argProvider,
							   final FunctionWithThrowable<Path, List<PythonContentProvider>, Exception> sourceProviders,
							   final FunctionWithThrowable<Path, Map<String, PythonContentProvider>, Exception> inputProviders,
							   final List<ScriptOutput> expectedOutputs, final Consumer<String> stdOutConsumer, final Consumer<String> stdErrConsumer) {
		this.rootProcessId = rootProcessId;
		// Example: prefix "my:op" gives "my_op_" followed by a random UUID. UUID text has only hex
		// digits and hyphens, so the replacement only affects the prefix. An empty or null prefix
		// is rejected.
		String fullId = ValidationUtilV2.requireNonEmptyString(idPrefix, "idPrefix") + "_" + UUID.randomUUID();
		fullId = fullId.replaceAll(BLACKLISTED_REGEX, "_");
		this.id = fullId;
		this.argProvider = argProvider;
		this.sourceProviders = ValidationUtilV2.requireNonNull(sourceProviders, "sourceProviders");
		this.inputProviders = ValidationUtilV2.requireNonNull(inputProviders, "inputProviders");
		this.expectedOutputs = ValidationUtilV2.requireNonNull(expectedOutputs, "expectedOutputs");

		this.stdOutConsumer = stdOutConsumer;
		this.stdErrConsumer = stdErrConsumer;
	}

	public List<String> createArguments(final Path workingDir) throws PythonSDKException {
		// A null provider means no arguments, not an error.
		return argProvider != null ? argProvider.applyWithException(workingDir) : Collections.emptyList();
	}

	public List<PythonContentProvider> createSourceProviders(final Path inputsDir) throws Exception {
		return sourceProviders.applyWithException(inputsDir);
	}

	/**
	 * Each call runs the provider again, so the returned map is not cached.
	 */
	public Map<String, PythonContentProvider> createInputProviders(final Path inputsDir) throws Exception {
		return inputProviders.applyWithException(inputsDir);
	}

	public List<ScriptOutput> getExpectedOutputs() {
		// Runners attach results through setOutput on these elements, so the list is shared with
		// them.
		return expectedOutputs;
	}

	public Consumer<String> getStdOutConsumer() {
		return stdOutConsumer;
	}

	public Consumer<String> getStdErrConsumer() {
		return stdErrConsumer;
	}

	public String getId() {
		return id;
	}

	@Override
	public String toString() {
		// Includes only the id and expected outputs.
		return "PythonScript{" +
				"id='" + id + '\'' +
				", expectedOutputs=" + expectedOutputs +
				'}';
	}

	public String getRootProcessId() {
		return rootProcessId;
	}

}
