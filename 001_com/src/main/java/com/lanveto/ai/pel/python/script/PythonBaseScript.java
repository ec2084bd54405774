/*
 * Holds what a runner needs to execute one Python script: a unique ID, plus callbacks that build
 * the argument list, source files and input files once the runner knows its directories. The
 * providers are functions of a Path, so nothing is produced at construction; runners call the
 * create methods with their working or inputs directory. Expected outputs and the stdout and
 * stderr consumers are stored as given and exposed for the runner to fill and feed.
 */
package com.lanveto.ai.pel.python.script;

import com.lanveto.ai.pel.python.exception.PythonSDKException;
import com.lanveto.ai.pel.python.script.result.ScriptOutput;
import com.solrevex.tools.FunctionWithThrowable;
import com.solrevex.tools.ValidationUtilV2;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Base script object for script-like code.
 */
public abstract class PythonBaseScript {

    /**
     * Character class of single characters (slashes, colon, angle brackets, asterisk, question
     * mark, double quote, pipe), each replaced with an underscore so the ID stays usable as a
     * folder name under the working directory.
     */
    private static final String BLACKLISTED_REGEX = "[\\/\\\\\\:\\<\\>\\*\\?\\\"\\|]";

    private final String id; // internal ID used to identify in the working directory
    private final FunctionWithThrowable<Path, List<String>, PythonSDKException> argProvider;
    private final FunctionWithThrowable<Path, List<PythonStreamProvider>, Exception> sourceProviders;
    private final FunctionWithThrowable<Path, List<PythonStreamProvider>, Exception> inputProviders;
    private final List<ScriptOutput> expectedOutputs;
    private final Consumer<String> stdOutConsumer; // callback for any log info sent to standard output by the script
    private final Consumer<String> stdErrConsumer; // callback for any log info sent to standard error by the script

    protected PythonBaseScript(String idPrefix,
                               FunctionWithThrowable<Path, List<String>, PythonSDKException> argProvider,
                               FunctionWithThrowable<Path, List<PythonStreamProvider>, Exception> sourceProviders,
                               FunctionWithThrowable<Path, List<PythonStreamProvider>, Exception> inputProviders,
                               List<ScriptOutput> expectedOutputs, Consumer<String> stdOutConsumer,
                               Consumer<String> stdErrConsumer) {
        // The prefix must be non-empty and gets a random UUID appended, e.g. prefix "a/b" gives
        // "a/b_<uuid>", and the replace below turns it into "a_b_<uuid>". The UUID part holds only
        // hex digits and hyphens, so only the prefix can change.
        String fullId = ValidationUtilV2.requireNonEmptyString(idPrefix, "idPrefix") + "_" + UUID.randomUUID();
        fullId = fullId.replaceAll(BLACKLISTED_REGEX, "_");
        this.id = fullId;
        // Only argProvider and the two console consumers may be null; a null argProvider makes
        // createArguments return an empty list.
        this.argProvider = argProvider;
        this.sourceProviders = ValidationUtilV2.requireNonNull(sourceProviders, "sourceProviders");
        this.inputProviders = ValidationUtilV2.requireNonNull(inputProviders, "inputProviders");
        this.expectedOutputs = ValidationUtilV2.requireNonNull(expectedOutputs, "expectedOutputs");
        this.stdOutConsumer = stdOutConsumer;
        this.stdErrConsumer = stdErrConsumer;
    }

    public List<String> createArguments(Path workingDir) throws PythonSDKException {
        return argProvider != null ? argProvider.applyWithException(workingDir) : Collections.emptyList();
    }

    /**
     * Each call invokes the provider again, so a fresh list is built per call.
     */
    public List<PythonStreamProvider> createSourceProviders(Path inputsDir) throws Exception {
        return sourceProviders.applyWithException(inputsDir);
    }

    public List<PythonStreamProvider> createInputProviders(Path inputsDir) throws Exception {
        return inputProviders.applyWithException(inputsDir);
    }

    public List<ScriptOutput> getExpectedOutputs() {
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
        return "PythonScript{" +
                "id='" + id + '\'' +
                ", expectedOutputs=" + expectedOutputs +
                '}';
    }
}
