/*
 * Wraps a literal code string as a script with ID prefix "snippet", one source file named
 * snippet.py, and no arguments, inputs or expected outputs.
 */
package com.lanveto.ai.pel.python.script;

import com.solrevex.tools.ValidationUtilV2;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.apache.tools.ant.filters.StringInputStream;

/**
 * A simple Python script snippet to execute without any inputs or outputs.
 */
public class PythonCodeScript extends PythonBaseScript {
    public PythonCodeScript(String code, Consumer<String> outConsumer, Consumer<String> errConsumer) {
        // A null argProvider makes createArguments return an empty list.
        super("snippet",
                null,
                path -> createSourceProviders(code, path),
                path -> createInputProviders(path),
                Collections.emptyList(),
                outConsumer,
                errConsumer
        );
    }

    private static List<PythonStreamProvider> createInputProviders(Path ignored) throws Exception {
        return Collections.emptyList();
    }

    private static List<PythonStreamProvider> createSourceProviders(String code, Path ignored) throws Exception {
        // The code is checked for emptiness only when the stream is requested, not at
        // construction, so an empty string fails at run time.
        return Collections.singletonList(new PythonSourceProvider("snippet.py",
                () -> new StringInputStream(ValidationUtilV2.requireNonEmptyString(code, "code"))));
    }
}
