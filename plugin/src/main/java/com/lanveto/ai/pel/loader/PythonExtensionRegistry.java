package com.lanveto.ai.pel.loader;

import com.lanveto.ai.pel.distribution.PythonDistributionHandler;
import com.lanveto.ai.pel.loader.event.PythonExtensionRegistrationEvent;
import com.lanveto.ai.pel.loader.event.PythonExtensionRegistryEvent;
import com.lanveto.ai.pel.loader.event.PythonExtensionRegistryEventListener;
import com.lanveto.ai.pel.python.exception.PythonExtensionSecurityException;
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
 * Registry for all Python extensions.
 */
public enum PythonExtensionRegistry {
    INSTANCE;

    /**
     * Keyed by namespace, so at most one extension per namespace. Entries that the update pass
     * marks FORBIDDEN or MISSING_DEPENDENCY stay in this map; only other final states remove them.
     */
    private final Map<String, PythonExtension> map = new ConcurrentHashMap<>();
    private final List<PythonExtensionRegistryEventListener> listeners = Collections.synchronizedList(new ArrayList<>());
    /**
     * A single worker runs listener callbacks one at a time, in submission order, and off the
     * caller's thread.
     */
    private final ExecutorService listenerNotificationService = Executors.newFixedThreadPool(1);

    /**
     * Adds a new registry listener
     *
     * @param listener the listener to notify on registry events
     */
	public void addEventListener(PythonExtensionRegistryEventListener listener) {
		listeners.add(ValidationUtilV2.requireNonNull(listener, "listener"));
	}

    /**
     * Removes the given registry listener
     *
     * @param listener the listener that should no longer be notified about registry events
     */
	public void removeEventListener(PythonExtensionRegistryEventListener listener) {
		listeners.remove(ValidationUtilV2.requireNonNull(listener, "listener"));
	}

    /**
     * Registers the given {@link PythonExtension}. If there is already an extension with the same namespace, the version is considered. The one with the
     * newest version wins.
     *
     * @param pyExt the extension to register
     * @param verifyDependencies if {@code true} dependencies of the extension are verified
     */
    public void registerExtension(final PythonExtension pyExt, final boolean verifyDependencies) {
        ValidationUtilV2.requireNonNull(pyExt, "pyExt");
        LogService.getRoot().log(Level.FINE, () -> String.format("Starting registration of Python extension %s [%s]", pyExt.getName(), pyExt.getVersion().getShortLongVersion()));
        final String namespace = pyExt.getNamespace();
        final PythonExtension existingExt = map.get(namespace);
        // An existing entry in MISSING_DEPENDENCY is not compared by version. The put below simply
        // overwrites it.
        if (existingExt != null && existingExt.getCurrentState() != ExtensionState.MISSING_DEPENDENCY) {

            final Level duplicateLogLevel = verifyDependencies ? Level.INFO : Level.FINE;
            // On equal versions the existing extension is kept, so the first one registered wins a
            // tie.
            if (existingExt.getVersion().isAtLeast(pyExt.getVersion())) {
                LogService.getRoot().log(duplicateLogLevel, () -> String.format("Ignored Python extension %s [%s] because a newer version [%s] is already registered"
                        , pyExt.getName(), pyExt.getVersion().getShortLongVersion(), existingExt.getVersion().getShortLongVersion()));

                pyExt.setState(ExtensionState.OLD_VERSION);
                return;
            } else {
                LogService.getRoot().log(duplicateLogLevel, () -> String.format("Python extension %s [%s] is newer than the previously registered version [%s], replacing"
                        , pyExt.getName(), pyExt.getVersion().getShortLongVersion(), existingExt.getVersion().getShortLongVersion()));
                unregisterExtension(existingExt, ExtensionState.OLD_VERSION);
            }
        }
        if (verifyDependencies) {
            // A copy is passed because getMissingDependencies removes and re-adds entries of the
            // map it is given.
            final Set<PythonExtensionDependency> missingDependencies = getMissingDependencies(pyExt, new HashMap<>(map));
            if (!missingDependencies.isEmpty()) {
                LogService.getRoot().log(Level.WARNING, () -> String.format("Missing dependencies for Python extension '%s': %s",
                        pyExt.getName(), missingDependencies));
                pyExt.setMissingDependencies(missingDependencies);
                map.put(namespace, pyExt);
                unregisterExtension(pyExt, ExtensionState.MISSING_DEPENDENCY);
                return;
            }
        }
        // The operators are registered and the map entry is added before the update pass, so that
        // extensions waiting on this namespace can find it.
        PythonExtensionTools.registerExtension(pyExt);
        map.put(namespace, pyExt);
        // Update on already registered since a new extension could resolve dependencies
        updateExtensionRegistrationsRelatedToSecurityAndMissingDependencies(verifyDependencies, true);
        // The update pass may have marked this very extension FORBIDDEN. It then keeps that state
        // and no REGISTERED event is fired.
        if (pyExt.getCurrentState() == ExtensionState.FORBIDDEN) {
            return;
        }
        pyExt.setState(ExtensionState.NOT_READY);
        fireRegistryEvent(PythonExtensionRegistrationEvent.PYTHON_EXTENSION_REGISTERED, pyExt);
    }

    /**
     * Unregister all extensions. This includes the undoing of all registrations with the {@link com.solrevex.tools.OperatorService}
     */
    public void unregisterAllExtensions() {
        SecurityTools.requireInternalPermission();
        // Removing entries while iterating is allowed here because ConcurrentHashMap iterators are
        // weakly consistent and do not throw ConcurrentModificationException.
        map.values().forEach(ext -> unregisterExtension(ext, ExtensionState.UNLOADED));
    }

    /**
     * Gets the extension for the given namespace
     *
     * @param namespace the namespace to get the extension for
     * @return the extension or {@code null} if none can be found with the given namespace
     */
    public PythonExtension getExtensionForNamespace(final String namespace) {
        return map.get(ValidationUtilV2.requireNonNull(namespace, "namespace"));
    }

    /**
     * @return a {@link List} of all currently known extensions
     */
    public List<PythonExtension> getAllExtensions() {
        // This is a snapshot. Later registry changes do not show up in the returned list.
        return new ArrayList<>(map.values());
    }

    /**
     * Re-checks and updates the {@link ExtensionState} of all known extensions with respect to extension specific state and missing dependencies.
     *
     * @param verifyDependencies if {@code true} dependencies of the extension are verified
     * @param recheckAlreadyMissing if {@code true} currently missing dependencies will be re-checked
     */
    public final void updateExtensionRegistrationsRelatedToSecurityAndMissingDependencies(final boolean verifyDependencies, final boolean recheckAlreadyMissing) {
        // The loop iterates a snapshot because its body removes entries and re-registers
        // extensions, which re-enters this method.
        final HashMap<String, PythonExtension> copyOfExtensionMap = new HashMap<>(map);
        for (final PythonExtension extension : copyOfExtensionMap.values()) {
            // Extensions already FORBIDDEN are not re-checked by the gatekeeper, but they still
            // take part in the dependency checks below.
            if (extension.getCurrentState() != ExtensionState.FORBIDDEN) {
                try {
                    SecurityGatekeeper.INSTANCE.checkExtensionAllowed(extension);
                } catch (PythonExtensionSecurityException e) {
                    LogService.getRoot().log(Level.WARNING, () -> String.format("Python extension marked as forbidden, will not be activated: %s", e.getMessage()));
                    unregisterExtension(extension, ExtensionState.FORBIDDEN);
                }
            }
            if (!verifyDependencies) {
                continue;
            }
            if (recheckAlreadyMissing && extension.getCurrentState() == ExtensionState.MISSING_DEPENDENCY) {
                // check if current missing dependencies still are missing
                final Set<PythonExtensionDependency> missingDependencies = getMissingDependencies(extension, new HashMap<>(copyOfExtensionMap));
                if (missingDependencies.isEmpty()) {
                    extension.setMissingDependencies(Collections.emptySet());
                    // This passes false, so the nested update pass only runs the security checks.
                    // That stops the recursion after one level. The map entry is this same
                    // instance, so no version comparison applies.
                    registerExtension(extension, false);
                    PythonDistributionHandler.INSTANCE.registerDistributionForExtension(extension, false);
                }
            } else {
                // This branch is also reached by extensions already in MISSING_DEPENDENCY when
                // recheckAlreadyMissing is false. They are then logged, marked and reported as
                // broken again.
                final Set<PythonExtensionDependency> missingDependencies = getMissingDependencies(extension, new HashMap<>(copyOfExtensionMap));
                if (!missingDependencies.isEmpty()) {
                    LogService.getRoot().log(Level.WARNING, () -> String.format("Missing dependencies for Python extension '%s': %s",
                            extension.getName(), missingDependencies));
                    extension.setMissingDependencies(missingDependencies);
                    unregisterExtension(extension, ExtensionState.MISSING_DEPENDENCY);
                }
            }
        }
    }

	/**
	 * Collects both direct and transitive missing dependencies. The extension is taken out of the
	 * working map while its dependencies are walked, so a cycle back to it counts as missing
	 * instead of recursing forever. For example, if A needs B and B needs A, checking A reports
	 * B's dependency on A. A dependency is also missing when its minimum version is above the
	 * registered one; for example, a minimum of 2.0 against a registered 1.5. An equal version is
	 * enough. This method mutates the given map, so callers pass a copy.
	 */
	private Set<PythonExtensionDependency> getMissingDependencies(final PythonExtension extension, final Map<String, PythonExtension> extensionMap) {
        final Set<PythonExtensionDependency> missingDependencies = new HashSet<>();
		extensionMap.remove(extension.getNamespace());
		extension.getDependencies().forEach(dependency -> {
			if (!extensionMap.containsKey(dependency.getNamespace()) ||
					dependency.getMinVersion().isAbove(extensionMap.get(dependency.getNamespace()).getVersion())) {
				missingDependencies.add(dependency);
			} else {
				missingDependencies.addAll(getMissingDependencies(extensionMap.get(dependency.getNamespace()), extensionMap));
			}
		});
		// The extension is put back so that sibling branches sharing the same map still see it.
		extensionMap.put(extension.getNamespace(), extension);
		return missingDependencies;
	}

	/**
     * Unregisters the given {@link PythonExtension} while setting the given {@link ExtensionState}.
     *
     * @param pyExt        the extension to unregister
     * @param finalState the final state for the extension
     */
    private void unregisterExtension(final PythonExtension pyExt, final ExtensionState finalState) {
	    ValidationUtilV2.requireNonNull(pyExt, "pyExt");

        PythonExtension unregisteredPyExt = pyExt;
        // FORBIDDEN and MISSING_DEPENDENCY keep the map entry and act on the given instance. Other
        // states remove by namespace and act on whichever instance was stored. If nothing was
        // stored, no state is set and no event is fired.
        if (finalState != ExtensionState.FORBIDDEN && finalState != ExtensionState.MISSING_DEPENDENCY) {
            final PythonExtension removedExt = map.remove(pyExt.getNamespace());
            if (removedExt != null) {
                unregisteredPyExt = removedExt;
                PythonExtensionTools.unregisterExtension(unregisteredPyExt);
                unregisteredPyExt.setState(finalState);
                fireRegistryEvent(PythonExtensionRegistrationEvent.PYTHON_EXTENSION_UNREGISTERED, unregisteredPyExt);
            }
        } else {
            PythonExtensionTools.unregisterExtension(unregisteredPyExt);
            unregisteredPyExt.setState(finalState);
            fireRegistryEvent(PythonExtensionRegistrationEvent.PYTHON_EXTENSION_BROKEN, unregisteredPyExt);
        }
    }

    private void fireRegistryEvent(final PythonExtensionRegistrationEvent type, final PythonExtension pyExt) {
        // Iterating a synchronizedList requires holding its lock. The callbacks themselves run
        // later on the executor.
        synchronized (listeners) {
            for (PythonExtensionRegistryEventListener listener : listeners) {
                notifyListener(() -> listener.pythonExtensionRegistrationChanged(new PythonExtensionRegistryEvent(type), pyExt));
            }
        }
    }

    private void notifyListener(Runnable r) {
        try {
            // A rejected submission is only logged, so the registry change itself still completes.
            listenerNotificationService.submit(r);
        } catch (RejectedExecutionException e) {
            LogService.getRoot().log(Level.WARNING, "Failed to notify listener about Python extension registry event", e);
        }
    }
}
