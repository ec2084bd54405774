package com.lanveto.ai.pel.python.script;

import com.solrevex.tools.ValidationUtilV2;

import java.util.Collections;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.tools.ant.filters.StringInputStream;

/**
 * A script consisting of a single code snippet, run as {@code snippet.py} without inputs or expected outputs.
 *
 */
public class PythonCodeScript extends PythonBaseScript {

	/**
	 * Constructor for scripts run on the Python distribution. The code is wrapped as is,
	 * no global variables or serialization logic will be applied.
	 *
	 * @param code
	 *            the source code, not empty
	 */
	public PythonCodeScript(final String code, final Consumer<String> outConsumer, final Consumer<String> errConsumer) {
		// The code is checked only when the source stream is opened, so empty code fails at run
		// time, not at construction. The random root process id gives each snippet its own unit.
		super("snippet", UUID.randomUUID().toString(),
				null,
				ignored -> Collections.singletonList(new PythonSourceProvider("snippet.py",
						() -> new StringInputStream(ValidationUtilV2.requireNonEmptyString(code, "code")))),
				ignored -> Collections.emptyMap(), Collections.emptyList(), outConsumer, errConsumer);
	}

}
