/*
 * Script for a Python operator that requires both an operator name and a root process id, then
 * delegates everything else to the base script.
 */
package com.lanveto.ai.pel.python.script;

import com.lanveto.ai.pel.python.exception.PythonSDKException;
import com.lanveto.ai.pel.python.script.result.ScriptOutput;
import com.solrevex.tools.FunctionWithThrowable;
import com.solrevex.tools.ValidationUtilV2;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A script for a Python operator, tied to the root process it runs in.
 *
 */
public class PythonOperatorScript extends PythonBaseScript {

	public PythonOperatorScript(final String pyOpName, final String rootProcessId,
								final FunctionWithThrowable<Path, List<String>, PythonSDKException> argProvider,
								final FunctionWithThrowable<Path, List<PythonContentProvider>, Exception> sourceProviders,
								final FunctionWithThrowable<Path, Map<String, PythonContentProvider>, Exception> inputProviders,
								final List<ScriptOutput> expectedOutputs, final Consumer<String> outConsumer, final Consumer<String> errConsumer) {
		// The operator name becomes the id prefix, giving ids like "<name>_<uuid>" with path
		// characters replaced. The root id must be non-empty here, though the base class accepts
		// it unchecked.
		super(ValidationUtilV2.requireNonEmptyString(pyOpName, "pyOpName"), ValidationUtilV2.requireNonEmptyString(rootProcessId, "rootProcessId"),
				argProvider, sourceProviders, inputProviders, expectedOutputs, outConsumer, errConsumer);
	}

}
