package com.lanveto.ai.pel.python.bridge;

import com.lanveto.ai.pel.distribution.PythonDistribution;
import com.lanveto.ai.pel.distribution.PythonDistributionHandler;
import com.lanveto.ai.pel.distribution.PythonDistributionReference;
import com.lanveto.ai.pel.miniforge.MiniforgeHandler;
import com.lanveto.ai.pel.python.exception.PythonDistributionException;
import com.lanveto.ai.pel.python.exception.PythonDistributionNotReadyException;
import com.lanveto.ai.pel.python.exception.PythonDistributionNotRegisteredException;
import com.lanveto.ai.pel.python.exception.PythonSDKException;
import com.lanveto.ai.pel.python.exception.PythonScriptRunnerException;
import com.lanveto.ai.pel.python.listener.PythonBridgeListener;
import com.lanveto.ai.pel.python.script.PythonBaseScript;
import com.lanveto.ai.pel.python.script.result.SubmissionResult;
import com.lanveto.ai.pel.python.settings.PythonSDKSettings;
import com.solrevex.core.concurrency.ConcurrencyContext;
import com.solrevex.studio.concurrency.internal.SequentialConcurrencyContext;
import com.solrevex.tools.LogService;
import com.solrevex.tools.SecurityTools;
import com.solrevex.tools.ShutdownHooks;
import com.solrevex.tools.ValidationUtilV2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

/**
 * The bridge that interconnects SolreVex with Python.
 */
public enum PythonBridge {

    /**
     * Single enum constant, so every caller in the process shares the listeners, the notifier
     * thread and the status.
     */
    INSTANCE;

    private final List<PythonBridgeListener> listenerList = Collections.synchronizedList(new ArrayList<>());
    /**
     * One worker thread runs all listener callbacks in submission order, and never on the thread
     * that changed the status.
     */
    private final ExecutorService listenerNotificationService = Executors.newFixedThreadPool(1);

    /**
     * initialize switches this from false to true and shutdown from true to false, so each runs
     * its body at most once until the other has run.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Volatile so that unsynchronized readers, such as getBridgeStatus and shutdown, see the
     * latest value.
     */
    private volatile PythonBridgeStatus bridgeStatus = PythonBridgeStatus.NOT_READY;

    /**
     * Initializes the {@code PythonBridge} and all its sub-components for communication with Python and SolreVex.
     */
    public synchronized void initialize() {
        // only initialize once
        if (initialized.compareAndSet(false, true)) {
            LogService.getRoot().log(Level.FINE, "Initializing Python bridge");

            try {
                // initialize PythonSDKSettings if not done already
                if (!PythonSDKSettings.isInitialized()) {
                    PythonSDKSettings.updateSettings();
                }
            } catch (PythonSDKException e) {
                LogService.getRoot().log(Level.SEVERE, "Cannot setup Python Bridge, configuration is wrong", e);
                setBridgeStatus(PythonBridgeStatus.ERROR);
                // The initialized flag stays set, so later initialize calls do nothing and the
                // status remains ERROR until shutdown runs.
                return;
            }
            PythonScriptDelegator.INSTANCE.initialize();

            // shut the bridge down on exit
            ShutdownHooks.addShutdownHook(this::shutdown);

            try {
                // Every failure in this block is only logged, and the bridge still becomes READY
                // below.
                if (PythonSDKSettings.isMiniforgeEnabled()) {
                    // A fresh install is always followed by local initialization. An existing
                    // install is initialized only if it is not yet, and the conda config is
                    // updated in both cases.
                    if (!MiniforgeHandler.INSTANCE.isMiniforgeInstalled()) {
                        MiniforgeHandler.INSTANCE.installMiniforge();
                        MiniforgeHandler.INSTANCE.initializeMiniforgeLocally();
                    } else {
                        LogService.getRoot().log(Level.INFO, "Miniforge already installed, checking init status");
                        if (!MiniforgeHandler.INSTANCE.isMiniforgeInitialized()) {
                            MiniforgeHandler.INSTANCE.initializeMiniforgeLocally();
                        }
                    }
                    MiniforgeHandler.INSTANCE.updateCondaConfig();
                }
            } catch (Exception e) {
                LogService.getRoot().log(Level.SEVERE,
                        "Failed to setup Miniforge, Python distributions may not be available!", e);
            }

            // update status
            setBridgeStatus(PythonBridgeStatus.READY);
        }
    }

    /**
     * Submits a Python script to worker thread for execution.
     * <p>
     * This version of the submit script takes no {@link ConcurrencyContext} and runs with a
     * {@link SequentialConcurrencyContext}.
     *
     * @param pyDist            the PythonDistribution that was retrieved from the registered distributions
     * @param script            the Python script.
     * @param communicationMode the communication mode to use for communication with the Python distribution
     * @param dataExchangeMode  the data exchange mode
     * @return the result future which will contain the result of the script upon completion
     */
    public synchronized SubmissionResult submitScript(PythonDistribution pyDist, PythonBaseScript script,
                                                      CommunicationMode communicationMode,
                                                      DataExchangeMode dataExchangeMode)
            throws PythonDistributionException, PythonScriptRunnerException {
        // Each call gets its own new sequential context.
        return submitScript(pyDist, script, communicationMode, dataExchangeMode, new SequentialConcurrencyContext());
    }

    /**
     * Submits a Python script to worker thread for execution.
     *
     * @param pyDist             the PythonDistribution that was retrieved from the registered distributions
     * @param script             the Python script.
     * @param communicationMode  the communication mode to use for communication with the Python distribution
     * @param dataExchangeMode   the data exchange mode
     * @param concurrencyContext the context to use for running
     * @return the result future which will contain the result of the script upon completion
     */
    public synchronized SubmissionResult submitScript(PythonDistribution pyDist, PythonBaseScript script,
                                                      CommunicationMode communicationMode,
                                                      DataExchangeMode dataExchangeMode,
                                                      ConcurrencyContext concurrencyContext)
            throws PythonDistributionException, PythonScriptRunnerException {
        // The permission check comes before the argument checks, so a caller without permission
        // fails whatever it passes.
        SecurityTools.requireInternalPermission();
        ValidationUtilV2.requireNonNull(script, "script");
        ValidationUtilV2.requireNonNull(concurrencyContext, "concurrencyContext");

        // A null distribution is reported as not registered rather than as a null pointer.
        if (pyDist == null) {
            throw new PythonDistributionNotRegisteredException("No Python distribution selected!", null);
        }

        // the bridge must be ready to accept scripts
        if (bridgeStatus == PythonBridgeStatus.NOT_READY || bridgeStatus == PythonBridgeStatus.ERROR) {
            // Only READY passes: submissions made before initialize, after a settings failure or
            // after shutdown stop here.
            throw new PythonDistributionNotReadyException("Python bridge not yet ready!", pyDist);
        }

        final PythonDistributionReference distRef = PythonDistributionHandler.INSTANCE.getDistributionReference(pyDist);

        if (distRef == null) {
            // The handler returned no reference for this distribution.
            throw new PythonDistributionNotReadyException("Distribution not found", pyDist);
        }

        // Both this method and the delegator method synchronize, so only one submission is
        // prepared at a time.
        return PythonScriptDelegator.INSTANCE.submitScript(distRef, script, communicationMode,
                dataExchangeMode, concurrencyContext);
    }

    /**
     * Registers a bridge listener to get notified of bridge state changes.
     * <p>
     * On register, the listener is notified of the current state.
     * Listener notifications are executed asynchronously.
     * A listener needs to be removed manually, if it is no longer needed.
     *
     * @param listener the listener to add
     */
    public void addBridgeListener(PythonBridgeListener listener) {
        listenerList.add(ValidationUtilV2.requireNonNull(listener, "listener"));

        // Only the new listener is told the current status, and this goes through the notifier
        // thread.
        notifyListeners(Collections.singletonList(listener), bridgeStatus);
    }

    /**
     * Removes a bridge listener.
     */
    public void removeBridgeListener(PythonBridgeListener listener) {
        // Removing a listener that was never added changes nothing.
        listenerList.remove(ValidationUtilV2.requireNonNull(listener, "listener"));
    }

    /**
     * Shuts down the bridge and associated systems.
     */
    public void shutdown() {
        // only executed once
        if (initialized.compareAndSet(true, false)) {
            // After this, initialize runs its full setup again when called.
            setBridgeStatus(PythonBridgeStatus.NOT_READY);
        }
    }

    /**
     * Returns the bridge's status.
     *
     * @return the current bridge status.
     */
    public PythonBridgeStatus getBridgeStatus() {
        return bridgeStatus;
    }

    /**
     * Replace bridge state and if changed notify the listeners.
     *
     * @param status the new state
     */
    private void setBridgeStatus(PythonBridgeStatus status) {
        // An unchanged status notifies no one; for example, READY to READY sends nothing.
        if (bridgeStatus != status) {
            bridgeStatus = status;

            notifyAllListeners(status);
        }
    }

    /**
     * Thread safe notification of all listeners.
     *
     * @param status the {@link PythonBridgeStatus} to notify
     */
    private void notifyAllListeners(PythonBridgeStatus status) {
        // A synchronizedList must be locked by hand while it is iterated. Callbacks are only
        // queued here, so the lock is held briefly.
        synchronized (listenerList) {
            notifyListeners(listenerList, status);
        }
    }

    /**
     * Notifies a list of listeners based on the event type, asynchronously.
     * <p>
     * Caution, does not lock {@code listenerList}
     *
     * @param listenerList the list of listeners to notify
     * @param status       the {@link PythonBridgeStatus} to notify
     */
    private void notifyListeners(List<PythonBridgeListener> listenerList, PythonBridgeStatus status) {
        // When the shared list is passed, the caller must hold its lock. The singleton list from
        // addBridgeListener needs none.
        for (PythonBridgeListener listener : listenerList) {
            switch (status) {
                case READY -> notifyListener(listener::bridgeReady);
                case NOT_READY -> notifyListener(listener::bridgeNotReady);
                case ERROR -> notifyListener(listener::bridgeError);
                // Only reached if a status constant is added without a matching case.
                default -> LogService.getRoot().log(Level.WARNING,
                        () -> String.format("The Python bridge BridgeStatus %s not handled, cannot notify listeners!",
                                status));
            }
        }
    }

    private void notifyListener(Runnable r) {
        try {
            // An exception from a callback stays in the returned Future, which is dropped, so it
            // neither reaches this thread nor stops other notifications.
            listenerNotificationService.submit(r);
        } catch (RejectedExecutionException e) {
            // A rejected notification is logged and skipped, and the remaining listeners are still
            // tried.
            LogService.getRoot().log(Level.WARNING, "Failed to notify listener about Python bridge event", e);
        }
    }

}
