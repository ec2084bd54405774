package com.lanveto.ai.pel.python.script.result;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/**
 * Result of submitting a Python script.
 * <ul>
 *     <li>
 *         The submission future completes with the {@link PythonScriptResult} of the execution.
 *     </li>
 *     <li>
 *         The termination supplier can be used (on demand) to create a Callable that cancels the execution.
 *     </li>
 * </ul>
 *
 */
public class SubmissionResult {

    private final CompletableFuture<PythonScriptResult> future;
    /**
     * Calling get() only builds the Callable; the execution is cancelled when that Callable is
     * invoked.
     */
    private final Supplier<Callable<Void>> terminator;

    /**
     * Instantiates a new submission result.
     *
     * @param submissionFuture the future that completes with the script result
     * @param terminator             supplier that creates a Callable to cancel the execution.
     */
    public SubmissionResult(CompletableFuture<PythonScriptResult> submissionFuture, Supplier<Callable<Void>> terminator) {
        // Neither argument is checked, so both getters may return null.
        this.future = submissionFuture;
        this.terminator = terminator;
    }


    /**
     * Gets the submission future.
     *
     * @return the future that completes with the script result
     */
    public CompletableFuture<PythonScriptResult> getSubmissionFuture() {
        return future;
    }

    /**
     * Gets the termination supplier.
     * <p>The termination supplier creates a Callable to cancel the execution.</p>
     *
     * @return the termination supplier that creates a Callable to cancel the execution.
     */
    public Supplier<Callable<Void>> getTerminatorSupplier() {
        return terminator;
    }
}
