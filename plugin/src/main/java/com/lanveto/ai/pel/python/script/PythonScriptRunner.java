/*
 * Contract for a script execution strategy that hands back setup, run and stop steps as callables
 * for the caller to execute, exposes its task, and ends with cleanupRun to release what the run
 * used.
 */
package com.lanveto.ai.pel.python.script;

import com.lanveto.ai.pel.distribution.PythonDistributionReference;

import java.util.concurrent.Callable;
import java.util.function.Supplier;

/**
 * The interface for all script execution strategies.
 */
public interface PythonScriptRunner {
    Callable<Void> prepareRun(PythonDistributionReference distRef, PythonBaseScript script);

    Callable<Void> createRunner(PythonDistributionReference distRef, PythonBaseScript script);

    Supplier<Callable<Void>> createStopCallback();

    PythonScriptTask getTask();

    void cleanupRun();

}
