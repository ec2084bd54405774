package com.lanveto.ai.pel.operator;

import com.lanveto.ai.pel.python.script.result.ScriptOutput;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.tools.ConsumerWithThrowable;
import com.solrevex.tools.ValidationUtilV2;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * Collects the expected outputs of one operator and delivers them together to their ports.
 */
class PythonResultHandler {

    private PythonOperator pyOp;
    private final List<PythonResultContainer> pythonResults;
    private final AtomicBoolean delivered = new AtomicBoolean(false);

    // ========================================================================
    // = Constructor
    // ========================================================================

    PythonResultHandler(PythonOperator pyOp) {
        this.pyOp = ValidationUtilV2.requireNonNull(pyOp, "pyOp must not be null!");
        this.pythonResults = new ArrayList<>();
    }

    // ========================================================================
    // = Class Methods
    // ========================================================================

    /**
     * Add an expected result consumer for the content of the given {@link ScriptOutput}.
     *
     * @param outputPort   the port to deliver the results to
     * @param scriptOutput the expected output from the python side
     * @param consumer     a consumer for the content provided by the {@link ScriptOutput} to deliver it.
     */
    void addConsumerForResult(OutputPort outputPort, ScriptOutput scriptOutput, ConsumerWithThrowable<InputStream, UserError> consumer) {
        // Containers added after deliverOutputs has run are never delivered.
        PythonResultContainer resultContainer = new PythonResultContainer(this.pyOp, scriptOutput, outputPort, consumer);
        this.pythonResults.add(resultContainer);
    }

    /**
     * Get a list of all {@link ScriptOutput} which were added using {@link #addConsumerForResult(OutputPort, ScriptOutput, ConsumerWithThrowable)}
     *
     * @return a list of {@link ScriptOutput} for the given script call.
     */
    List<ScriptOutput> getAllExpectedOutputs() {
        // The list follows insertion order.
        return this.pythonResults.stream().map(PythonResultContainer::getScriptOutput).collect(Collectors.toList());
    }

    /**
     * Deliver all contained outputs to the provided ports.
     */
    void deliverOutputs() throws UserError {
        // Runs once per handler. A UserError from one container skips the remaining ones, and they
        // are never retried.
        if (this.delivered.compareAndSet(false, true)) {
            for (final PythonResultContainer resultContainer : this.pythonResults) {
                resultContainer.deliverOutput();
            }
        }
    }

    /**
     * Cleanup the resources of this handler. This involves clearing the consumers and nulling the references to objects which
     * are used by the gc to determine if objects need to be kept.
     */
    void cleanUp() {
        // After cleanUp, deliverOutputs has nothing left to deliver, and addConsumerForResult
        // fails on the nulled operator.
        this.pyOp = null;
        this.pythonResults.clear();
    }
}
