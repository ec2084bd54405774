package com.lanveto.ai.pel.python.bridge;

import com.lanveto.ai.pel.distribution.PythonDistributionReference;
import com.lanveto.ai.pel.python.exception.PythonScriptRunnerException;
import com.lanveto.ai.pel.python.script.PythonBaseScript;
import com.lanveto.ai.pel.python.script.PythonScriptRunner;
import com.lanveto.ai.pel.python.script.PythonScriptRunnerFactory;
import com.lanveto.ai.pel.python.script.PythonScriptTask;
import com.lanveto.ai.pel.python.script.result.SubmissionResult;
import com.solrevex.core.concurrency.ConcurrencyContext;
import com.solrevex.core.concurrency.ExecutionStoppedException;
import com.solrevex.tools.LogService;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.logging.Level;

/**
 * Enum that takes care of delegating Python scripts to the {@link PythonScriptRunner}.
 */
enum PythonScriptDelegator {

    INSTANCE;

    private final AtomicBoolean initialized = new AtomicBoolean(false);

    synchronized void initialize() {
        // Initialization only logs; the flag keeps repeated calls from logging again.
        if (initialized.compareAndSet(false, true)) {
            // delegator initialization never fails !
            LogService.getRoot().log(Level.FINE, "Initializing Python distribution script runner");
        }
    }

    /**
     * Delegates the call the correct {@link PythonScriptRunner} implementation and does so threaded.
     *
     * @param distRef            the Python distribution reference to use
     * @param script             the Python script to run
     * @param communicationMode  the {@link CommunicationMode} to use for the script
     * @param dataExchangeMode   the {@link DataExchangeMode} to use for the script
     * @param concurrencyContext the context to use for running
     * @return the {@link SubmissionResult}
     * @throws PythonScriptRunnerException for any errors when creating the runner
     */
    synchronized SubmissionResult submitScript(PythonDistributionReference distRef, PythonBaseScript script,
                                               CommunicationMode communicationMode, DataExchangeMode dataExchangeMode,
                                               ConcurrencyContext concurrencyContext)
            throws PythonScriptRunnerException {
        PythonScriptRunner scriptRunner =
                PythonScriptRunnerFactory.INSTANCE.createNewRunner(communicationMode, dataExchangeMode);
        // Errors while building the runner and its callables reach the caller as exceptions. Only
        // failures while running are recorded on the task.
        Callable<Void> prepareRun = scriptRunner.prepareRun(distRef, script);
        Callable<Void> pyRun = scriptRunner.createRunner(distRef, script);
        Supplier<Callable<Void>> stopCallback = scriptRunner.createStopCallback();
        PythonScriptTask task = scriptRunner.getTask();

        // Combine the prepare run and the actual run into a single task.
        Callable<Void> combinedCallable = () -> {
            try {
                // The run starts only if preparation returns normally. Any failure is recorded on
                // the task, and the callable still returns null to the context.
                prepareRun.call();
                pyRun.call();
            } catch (final Exception e) {
                // Have to be caught so the completable future is toggled properly
                task.markException(e);
                task.completeScriptTaskAsync();
            }
            return null;
        };

        // run
        try {
            concurrencyContext.call(List.of(combinedCallable));
        } catch (ExecutionStoppedException e) {
            // The execution has been stopped, so the stop callback has to be called.
            try {
                // On stop, the stop callback runs, and only a failure of the callback itself is
                // recorded on the task.
                stopCallback.get().call();
            } catch (final Exception ex) {
                // Have to be caught so the completable future is toggled properly
                task.markException(ex);
                task.completeScriptTaskAsync();
            }
        } catch (Exception e) {
            // Any other failure from the context is recorded so that the task's future is
            // completed instead of left pending.
            task.markException(e);
            task.completeScriptTaskAsync();
        }

        // A result is returned even after a failure. Callers learn about errors through the future
        // and can stop the script through the callback.
        return new SubmissionResult(task.getCompletableFuture(), stopCallback);
    }

}
