/*
 * Keeps one PythonExtension per namespace and decides, for each registration, whether the incoming
 * extension is dropped as an older version, replaces the current one, is parked for missing
 * dependencies or is registered with its operators. Dependency checks walk the registered
 * extensions transitively. After a successful checked registration, every stored extension is
 * rechecked, so newly satisfied ones are restored and newly broken ones are demoted. Operator work
 * is delegated to PythonExtensionTools, and each state change reaches listeners through one
 * background thread in the order events were fired.
 */
package com.lanveto.ai.pel.loader;

import com.lanveto.ai.pel.distribution.PythonDistributionHandler;
import com.lanveto.ai.pel.loader.event.PythonExtensionRegistrationEvent;
import com.lanveto.ai.pel.loader.event.PythonExtensionRegistryEvent;
import com.lanveto.ai.pel.loader.event.PythonExtensionRegistryEventListener;
import com.solrevex.tools.LogService;
import com.solrevex.tools.SecurityTools;
import com.solrevex.tools.ValidationUtilV2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;

/**
 * Class handling all registered {@link PythonExtension}s.
 *
 */
public enum PythonExtensionRegistry {
    INSTANCE;

    /**
     * Namespace to extension; also holds parked MISSING_DEPENDENCY extensions whose operators are
     * not registered, so lookups and getAllExtensions return those as well.
     */
    private final Map<String, PythonExtension> map = new ConcurrentHashMap<>();
    /**
     * A synchronized list, so add and remove can run while events are dispatched; dispatch locks
     * it while iterating.
     */
    private final List<PythonExtensionRegistryEventListener> listeners = Collections.synchronizedList(new ArrayList<>());
    /**
     * A single worker thread, so listener callbacks run off the caller's thread, one at a time, in
     * submission order.
     */
    private final ExecutorService listenerNotificationService = Executors.newFixedThreadPool(1);

    /**
     * Add a new registry listener.
     */
    public void addEventListener(PythonExtensionRegistryEventListener listener) {
        listeners.add(ValidationUtilV2.requireNonNull(listener, "listener"));
    }

    /**
     * Remove a registered registry listener.
     */
    public void removeEventListener(PythonExtensionRegistryEventListener listener) {
        listeners.remove(ValidationUtilV2.requireNonNull(listener, "listener"));
    }

    /**
     * Register a given, loaded {@link PythonExtension}. Smaller version are ignored and newer versions replace existing
     * versions.
     *
     * @param pyExt
     *            the new extension
     * @param verifyDependencies
     *            if {@code true} dependencies will be verified and extensions are created in either missing_dependency or ok-mode accordingly
     */
    public void registerExtension(PythonExtension pyExt, boolean verifyDependencies) {
        ValidationUtilV2.requireNonNull(pyExt, "pyExt");
        LogService.getRoot().log(Level.FINE, () -> String.format("Starting registration of Python extension %s [%s]",
                pyExt.getName(), pyExt.getVersion().getShortLongVersion()));
        String namespace = pyExt.getNamespace();
        PythonExtension existingExt = map.get(namespace);
        // A parked entry is later simply overwritten by map.put, which is how the recheck restores
        // that same object.
        if (existingExt != null && existingExt.getCurrentState() != ExtensionState.MISSING_DEPENDENCY) {
            //ignore version checking, if the existing extension is only known because of missing dependencies
            Level duplicateLogLevel = verifyDependencies ? Level.INFO : Level.FINE;
            // When isAtLeast holds for the registered version against the incoming one, the
            // incoming extension is marked OLD_VERSION and dropped without any event; the
            // registered one keeps its operators.
            if (existingExt.getVersion().isAtLeast(pyExt.getVersion())) {
                LogService.getRoot()
                        .log(duplicateLogLevel,
                                () -> String.format(
                                        "Ignored Python extension %s [%s] because a newer version [%s] is already registered",
                                        pyExt.getName(),
                                        pyExt.getVersion().getShortLongVersion(),
                                        existingExt.getVersion().getShortLongVersion()));
                pyExt.setState(ExtensionState.OLD_VERSION);
                return;
            }
            LogService.getRoot()
                    .log(duplicateLogLevel,
                            () -> String.format(
                                    "Python extension %s [%s] is newer than the previously registered version [%s], replacing",
                                    pyExt.getName(),
                                    pyExt.getVersion().getShortLongVersion(),
                                    existingExt.getVersion().getShortLongVersion()));
            // The old version leaves the map, loses its operators and fires UNREGISTERED before
            // the new one is checked, so a new version lacking dependencies leaves only its parked
            // entry under the namespace.
            unregisterExtension(existingExt, ExtensionState.OLD_VERSION);
        }

        if (verifyDependencies) {
            // A copy is passed because getMissingDependencies temporarily removes and re-adds
            // entries in the map it receives.
            Set<PythonExtensionDependency> missingDependencies = getMissingDependencies(pyExt, new HashMap<>(map));
            if (!missingDependencies.isEmpty()) {
                LogService.getRoot()
                        .log(Level.WARNING, () -> String.format("Missing dependencies for Python extension '%s'", pyExt.getName()));
                pyExt.setMissingDependencies(missingDependencies);
                // The extension is stored so later rechecks can restore it. Its operators are
                // unregistered and a BROKEN event is fired.
                map.put(namespace, pyExt);
                unregisterExtension(pyExt, ExtensionState.MISSING_DEPENDENCY);
                return;
            }
        }

        // Operators are registered before the extension enters the map; failures for single
        // operators are only logged.
        PythonExtensionTools.registerExtension(pyExt);
        map.put(namespace, pyExt);

        // now also check that adding the extension does not break other extensions.
        if (verifyDependencies) {
            // Runs only once the map holds the new extension, so parked extensions that need it
            // can now be found; restored ones re-register with verifyDependencies false and
            // trigger no further recheck.
            updateExtensionRegistrationsRelatedToMissingDependencies(true);
        }

        // NOT_READY and the REGISTERED event come last, after any dependent extensions were
        // restored.
        pyExt.setState(ExtensionState.NOT_READY);
        fireRegistryEvent(PythonExtensionRegistrationEvent.PYTHON_EXTENSION_REGISTERED, pyExt);
    }

    /**
     * Remove all registered {@link PythonExtension}s.
     */
    public void unregisterAllExtensions() {
        SecurityTools.requireInternalPermission();
        // Every entry, parked ones included, is removed, unregistered, set to UNLOADED and
        // reported; ConcurrentHashMap allows removal while iterating its values.
        map.values().forEach(ext -> unregisterExtension(ext, ExtensionState.UNLOADED));
    }

    /**
     * Get the highest version of a {@link PythonExtension} for the given {@link PythonExtension#getNamespace()
     * namespace}.
     *
     * @param namespace the namespace, not null
     * @return the latest extension for the given namespace, or {@code null} if no matching extension is known.
     */
    public PythonExtension getExtensionForNamespace(String namespace) {
        return map.get(ValidationUtilV2.requireNonNull(namespace, "namespace"));
    }

    /**
     * Get a copy of all known {@link PythonExtension} in the registry.
     *
     * @return the list of all extensions, never null.
     */
    public List<PythonExtension> getAllExtensions() {
        return new ArrayList<>(map.values());
    }

    /**
     * Checks each extension against one snapshot of the map. With the flag true, a parked
     * extension whose dependencies are now all present is cleared, re-registered and handed to
     * PythonDistributionHandler. Every other extension (all of them when the flag is false) is
     * checked and, if something is missing, demoted with a BROKEN event while staying in the map.
     * Example: B is parked because it needs A; registering A runs this, and B becomes registered
     * again.
     */
    public void updateExtensionRegistrationsRelatedToMissingDependencies(boolean recheckAlreadyMissing){
        HashMap<String, PythonExtension> copyOfExtensionMap = new HashMap<>(map);


        for(PythonExtension extension: copyOfExtensionMap.values()){

            if(recheckAlreadyMissing && extension.getCurrentState() == ExtensionState.MISSING_DEPENDENCY){
                Set<PythonExtensionDependency> missingDependencies = getMissingDependencies(extension, new HashMap<>(copyOfExtensionMap));
                if(missingDependencies.isEmpty()){

                    extension.setMissingDependencies(Collections.emptySet());
                    registerExtension(extension, false);
                    PythonDistributionHandler.INSTANCE.registerDistributionForExtension(extension);
                }
            } else {
                Set<PythonExtensionDependency> missingDependencies = getMissingDependencies(extension, new HashMap<>(copyOfExtensionMap));
                if(!missingDependencies.isEmpty()){
                    LogService.getRoot()
                            .log(Level.WARNING, () -> String.format("Missing dependencies for Python extension '%s'", extension.getName()));
                    extension.setMissingDependencies(missingDependencies);
                    unregisterExtension(extension, ExtensionState.MISSING_DEPENDENCY);

                }
            }
        }

    }

    /**
     * A dependency is unmet when its namespace is absent or its minimum version isAbove the
     * registered version; otherwise the registered dependency's own unmet dependencies are added.
     * Example: A needs B of at least 2 while B is at 1.5, so A reports that dependency; if B fits
     * but needs an absent C, A reports B's dependency on C.
     */
    private Set<PythonExtensionDependency> getMissingDependencies(PythonExtension extension, Map<String, PythonExtension> extensionMap){
        HashSet<PythonExtensionDependency> missingDependencies = new HashSet<>();

        //to prevent reference problems when removing and adding extensions:
        extensionMap.remove(extension.getNamespace());


        // The extension is absent from the map during the walk, so a chain leading back to it
        // counts as unmet, which also ends the recursion.
        extension.getDependencies().forEach(d ->{
            if(!extensionMap.containsKey(d.getNamespace()) || d.getMinVersion().isAbove(extensionMap.get(d.getNamespace()).getVersion())){
                missingDependencies.add(d);
            } else {
                missingDependencies.addAll(getMissingDependencies(extensionMap.get(d.getNamespace()), extensionMap));
            } }
        );
        //to prevent reference problems when removing and adding extensions:
        extensionMap.put(extension.getNamespace(), extension);

        return missingDependencies;
    }

    /**
     * MISSING_DEPENDENCY keeps the map entry so a recheck can restore it, and only drops operators
     * and fires BROKEN. Any other state removes the namespace entry and acts on the instance
     * actually removed, which may differ from the one passed in. It does nothing if the namespace
     * is unknown.
     */
    private void unregisterExtension(PythonExtension pyExt, ExtensionState finalState) {
        ValidationUtilV2.requireNonNull(pyExt, "pyExt");

        PythonExtension unregisteredPyExt = pyExt;
        if(finalState == ExtensionState.MISSING_DEPENDENCY){
            PythonExtensionTools.unregisterExtension(unregisteredPyExt);
            unregisteredPyExt.setState(finalState);
            fireRegistryEvent(PythonExtensionRegistrationEvent.PYTHON_EXTENSION_BROKEN, unregisteredPyExt);
        } else {
            PythonExtension removedExt = map.remove(pyExt.getNamespace());
            if (removedExt != null) {
                unregisteredPyExt = removedExt;
                PythonExtensionTools.unregisterExtension(unregisteredPyExt);
                unregisteredPyExt.setState(finalState);
                fireRegistryEvent(PythonExtensionRegistrationEvent.PYTHON_EXTENSION_UNREGISTERED, unregisteredPyExt);
            }
        }
    }

    private void fireRegistryEvent(PythonExtensionRegistrationEvent type, PythonExtension pyExt) {
        // Iterating a synchronized list requires holding its lock; listeners added or removed
        // meanwhile wait. Each listener gets its own task and event object.
        synchronized (listeners) {
            for (PythonExtensionRegistryEventListener listener : listeners) {
                notifyListener(() -> listener.pythonExtensionRegistrationChanged(
                        new PythonExtensionRegistryEvent(type), pyExt));
            }
        }
    }

    private void notifyListener(Runnable notification) {
        try {
            // The executor rejects tasks once it no longer accepts work, such as after shutdown;
            // the event is then logged and not delivered.
            listenerNotificationService.submit(notification);
        } catch (RejectedExecutionException e) {
            LogService.getRoot()
                    .log(Level.WARNING, "Failed to notify listener about Python extension registry event", e);
        }
    }

}
