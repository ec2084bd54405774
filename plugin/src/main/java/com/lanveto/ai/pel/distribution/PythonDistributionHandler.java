package com.lanveto.ai.pel.distribution;

import com.lanveto.ai.pel.loader.ExtensionState;
import com.lanveto.ai.pel.loader.PythonExtension;
import com.lanveto.ai.pel.python.event.PythonDistributionHandlerEvent;
import com.lanveto.ai.pel.python.event.PythonDistributionHandlerEventListener;
import com.lanveto.ai.pel.python.event.PythonDistributionRegistrationEvent;
import com.lanveto.ai.pel.python.exception.PythonDistributionAlreadyRegisteredException;
import com.lanveto.ai.pel.python.exception.PythonDistributionNotRegisteredException;
import com.lanveto.ai.pel.python.exception.PythonDistributionRegistrationException;
import com.lanveto.ai.pel.python.settings.PythonSDKSettings;
import com.lanveto.ai.pel.python.util.PythonDistributionTools;
import com.lanveto.ai.pel.util.ExternalProcess;
import com.lanveto.ai.pel.util.ExternalProcessBuilder;
import com.lanveto.ai.pel.util.PythonVersionNumber;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.tools.IOTools;
import com.solrevex.tools.LogService;
import com.solrevex.tools.SecurityTools;
import com.solrevex.tools.TempFileTools;
import com.solrevex.tools.ValidationUtilV2;
import com.solrevex.tools.container.Pair;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Handler for Python distributions, which are used by Python extensions.
 */
public enum PythonDistributionHandler {

	/** Singleton instance of the handler */
	INSTANCE;

	private final List<PythonDistributionHandlerEventListener> listeners = Collections.synchronizedList(new ArrayList<>());
	/**
	 * A single thread runs listeners one at a time and in firing order. distStatus is therefore
	 * updated asynchronously and can lag behind the caller.
	 */
	private final ExecutorService listenerNotificationService = Executors.newFixedThreadPool(1);
	private final Map<PythonDistribution, PythonDistributionReference> distributions =
			Collections.synchronizedMap(new LinkedHashMap<>());
	private final Map<PythonDistribution, PythonDistributionStatus> distStatus = Collections.synchronizedMap(new HashMap<>());
	private final Map<PythonDistribution, Map<String, Pair<PythonVersionNumber, PythonVersionNumber>>> outdatedPackages =
			Collections.synchronizedMap(new HashMap<>());
	private final Map<PythonDistribution, Object> registerLocks = Collections.synchronizedMap(new HashMap<>());

	PythonDistributionHandler()  {
		// Registered first in the constructor, so the status listener sees each event before any
		// other listener.
		PythonDistributionHandlerEventListener distStatusListener = (event, pyDist) -> {
			switch (event.getEventType()) {
				// Every registration call fires IN_REGISTRATION, so the merge keeps REGISTERED for
				// a distribution that is already registered instead of downgrading it.
				case PYTHON_DISTRIBUTION_IN_REGISTRATION -> distStatus.merge(pyDist, PythonDistributionStatus.IN_REGISTRATION,
						(oldStatus, newStatus) -> oldStatus == PythonDistributionStatus.REGISTERED ? oldStatus : newStatus);
				case PYTHON_DISTRIBUTION_REGISTRATION_FAILURE -> distStatus.put(pyDist, PythonDistributionStatus.FAILED_TO_REGISTER);
				case PYTHON_DISTRIBUTION_REGISTERED -> distStatus.put(pyDist, PythonDistributionStatus.REGISTERED);
				case PYTHON_DISTRIBUTION_UNREGISTERED -> distStatus.put(pyDist, PythonDistributionStatus.UNREGISTERED);
				default -> distStatus.put(pyDist, PythonDistributionStatus.UNKNOWN);
			}
		};
		addEventListener(distStatusListener);
	}

	/**
	 * Registers Python distribution required by the provided Python extension.
	 *
	 * @param pyExt
	 * 		Python extension for which to register the distribution
	 * @param forceReinstall
	 * 	    if the Python runtime should be reinstalled if the requested distribution is already registered
	 */
	public void registerDistributionForExtension(PythonExtension pyExt, boolean forceReinstall) {
		ValidationUtilV2.requireNonNull(pyExt, "pyExt");
		// When skipped by setting, no event is fired and the status is left unchanged.
		if (PythonSDKSettings.isPyDistRegistrationSkipped()) {
			LogService.getRoot().log(Level.FINE, () -> String.format("Skipped Python distribution registration for Python " +
					"extension %s due to distribution registration being disabled via setting!", pyExt.getName()));
			return;
		}
		// No event is fired for a forbidden extension or one with missing dependencies.
		if (pyExt.getCurrentState() == ExtensionState.FORBIDDEN || pyExt.getCurrentState() == ExtensionState.MISSING_DEPENDENCY) {
			LogService.getRoot().log(Level.WARNING, () -> String.format("Skipped Python distribution registration for %s " +
					"due to extension being forbidden or having missing dependencies!", pyExt.getName()));
			return;
		}
		LogService.getRoot().log(Level.FINE, () -> String.format("Registering Python distribution for Python extension %s [%s]",
				pyExt.getName(), pyExt.getVersion().getShortLongVersion()));
		PythonDistribution newDist = pyExt.getPythonDist();
		// Fired before the lock is taken, so callers still waiting on the lock are already
		// reported as in registration.
		fireHandlerEvent(PythonDistributionRegistrationEvent.PYTHON_DISTRIBUTION_IN_REGISTRATION, newDist);
		// Per-distribution lock: calls for the same distribution run one after another, different
		// distributions in parallel. computeIfAbsent on the synchronized map is atomic, so all
		// callers get the same lock object. Lock entries are never removed.
		synchronized (registerLocks.computeIfAbsent(newDist, pyDist -> new Object())) {
			try {
				// Only a false return is reported as failure here. An unchecked exception leaves
				// without a failure event, so the status stays IN_REGISTRATION.
				if (!PythonDistributionHandlerTools.registerDistributionForExtension(pyExt, forceReinstall)) {
					fireHandlerEvent(PythonDistributionRegistrationEvent.PYTHON_DISTRIBUTION_REGISTRATION_FAILURE, newDist);
				}
			} catch (PythonDistributionAlreadyRegisteredException e) {
				LogService.getRoot().log(Level.FINE, () -> String.format("Python distribution %s requested by Python extension " +
						"%s, already registered, skipping.", e.getDist().toDistributionString(), pyExt.getName()));
				fireHandlerEvent(PythonDistributionRegistrationEvent.PYTHON_DISTRIBUTION_REGISTERED, newDist);
			}
		}
	}

	/**
	 * Adds a new event listener for Python distribution events.
	 *
	 * @param listener
	 *            event listener which will be invoked on the listener notification thread
	 */
	public void addEventListener(PythonDistributionHandlerEventListener listener) {
		listeners.add(ValidationUtilV2.requireNonNull(listener, "listener"));
	}

	/**
	 * Removes an event listener for Python distribution events.
	 *
	 * @param listener
	 *            event listener which should be removed
	 */
	public void removeEventListener(PythonDistributionHandlerEventListener listener) {
		listeners.remove(ValidationUtilV2.requireNonNull(listener, "listener"));
	}

	/**
	 * Checks if the given distribution is registered.
	 *
	 * @param pyDist
	 * 		Python distribution to check
	 * @return {@code true} if the given distribution is registered
	 */
	public boolean isDistributionRegistered(PythonDistribution pyDist) {
		return distributions.containsKey(ValidationUtilV2.requireNonNull(pyDist, "pyDist"));
	}

	/**
	 * Retrieves the current {@link PythonDistributionStatus registration status} of the provided distribution.
	 *
	 * @param pyDist the Python distribution to check
	 * @return the current registration status of the provided Python distribution
	 */
	public PythonDistributionStatus getDistributionStatus(PythonDistribution pyDist){
		// Unknown distributions are stored as NOT_YET_REGISTERED on first query.
		return distStatus.computeIfAbsent(pyDist, dist -> PythonDistributionStatus.NOT_YET_REGISTERED);
	}

	/**
	 * Retrieves list of registered Python distributions.
	 *
	 * @return List of registered {@link PythonDistribution}
	 */
	public List<PythonDistribution> getRegisteredDistributions() {
		// Iterating a synchronized map's key set needs its lock. The copy keeps registration order
		// from the LinkedHashMap.
		synchronized (distributions) {
			return new ArrayList<>(distributions.keySet());
		}
	}

	/**
	 * Retrieves the PythonDistributionReference for the provided Python distribution.
	 *
	 * @param pyDist
	 * 		Python distribution for which to retrieve PythonDistributionReference for
	 * @return the PythonDistributionReference for the provided Python distribution.
	 */
	public PythonDistributionReference getDistributionReference(PythonDistribution pyDist) {
		ValidationUtilV2.requireNonNull(pyDist, "pyDist");
		return distributions.get(pyDist);
	}

	/**
	 * Unregisters the provided Python distribution.
	 *
	 * @param distToRemove
	 * 		Python distribution to be removed
	 * @throws PythonDistributionNotRegisteredException
	 * 		in case the provided distribution is not registered.
	 */
	public void unregisterDistribution(PythonDistribution distToRemove)
			throws PythonDistributionNotRegisteredException {
		// The permission check comes before any state is touched.
		SecurityTools.requireInternalPermission();
		ValidationUtilV2.requireNonNull(distToRemove, "distToRemove");
		PythonDistributionReference removed = distributions.remove(distToRemove);
		if (removed == null) {
			throw new PythonDistributionNotRegisteredException("Python distribution was not registered", distToRemove);
		}
		// Outdated package data is dropped together with the distribution. Its register lock entry
		// is kept.
		outdatedPackages.remove(distToRemove);
		fireHandlerEvent(PythonDistributionRegistrationEvent.PYTHON_DISTRIBUTION_UNREGISTERED, distToRemove);
	}

	/**
	 * Gets the outdated packages in the provided Python distribution
	 *
	 * @param dist
	 * 		Python distribution for which to retrieve the outdated packages
	 * @return a mutable map with the name of every package as a key and a {@link Pair} of the current version of the packages
	 * and the available version for update of that package as a value
	 */
	public Map<String, Pair<PythonVersionNumber, PythonVersionNumber>> getOutdatedPackages(PythonDistribution dist) {
		ValidationUtilV2.requireNonNull(dist, "dist");
		// Returns the live inner map, not a copy. Changes by the caller affect the handler, and
		// the inner HashMap is not synchronized.
		return outdatedPackages.computeIfAbsent(dist, key -> new HashMap<>());
	}

	/**
	 * Updates the {@link Map} of outdated Python packages of the given {@link PythonDistribution} with the content of the
	 * provided {@code outdatedPackages} parameter
	 *
	 * @param dist              the Python distribution
	 * @param outdatedPackages  a {@link Map} of outdated packages with name of the Python package as a key and a {@link Pair}
	 *                          of the current and available version of the packages as a value. Can be empty but not
	 *                          {@code null}
	 */
	void setOutdatedPackages(PythonDistribution dist,
							 Map<String, Pair<PythonVersionNumber, PythonVersionNumber>> outdatedPackages) {
		ValidationUtilV2.requireNonNull(dist, "dist");
		Map<String, Pair<PythonVersionNumber, PythonVersionNumber>> newOutdatedPackages =
				ValidationUtilV2.requireNonNull(outdatedPackages, "outdatedPackages");
		// Cleared and refilled in place so maps handed out earlier by getOutdatedPackages see the
		// new content. The two steps are not atomic, so a reader in between may see an empty map.
		this.outdatedPackages.computeIfAbsent(dist, key -> new HashMap<>()).clear();
		this.outdatedPackages.get(dist).putAll(newOutdatedPackages);
	}

	/**
	 * Registers the given Python distribution.
	 *
	 * @param dist
	 * 		Python distribution to register
	 * @param executables
	 * 		Python distribution executables if applicable
	 * @param distributionMode
	 *        the {@link PythonDistributionMode}
	 * @throws PythonDistributionRegistrationException
	 * 		if the given distribution could not be registered
	 */
	void registerDistribution(PythonDistribution dist, List<Path> executables, PythonDistributionMode distributionMode)
			throws PythonDistributionRegistrationException {
		// A null mode fails here with a NullPointerException from the switch.
		switch (distributionMode) {
			case MINIFORGE, LOCAL -> registerLocalDistribution(dist, executables, distributionMode);
			case CLOUD -> registerCloudDistribution(dist, distributionMode);
			default ->
					throw new PythonDistributionRegistrationException(String.format("Unknown distribution mode %s not yet implemented",
							distributionMode), dist);
		}
		// Reached only if registration did not throw, so REGISTERED is fired only on success.
		fireHandlerEvent(PythonDistributionRegistrationEvent.PYTHON_DISTRIBUTION_REGISTERED, dist);
	}

	/**
	 * Registers a local Python distribution.
	 *
	 * @param newDist
	 * 		Python distribution to be registered
	 * @param executables
	 * 		Python distribution executables
	 *
	 * @param distMode mode of how the distribution will be registered
	 * @throws PythonDistributionRegistrationException
	 * 		in case the distribution could not be registered
	 */
	private void registerLocalDistribution(PythonDistribution newDist, List<Path> executables,
										   PythonDistributionMode distMode)
			throws PythonDistributionRegistrationException {
		ValidationUtilV2.requireNonNull(newDist, "newDist");
		// Duplicate check under the map lock. A match throws AlreadyRegistered carrying the
		// existing reference.
		synchronized (distributions) {
			Optional<PythonDistribution> existingMatch = distributions.keySet().stream()
					.filter(newDist::equals).findFirst();
			if (existingMatch.isPresent()) {
				PythonDistributionReference existingRef = getDistributionReference(existingMatch.get());
				throw new PythonDistributionAlreadyRegisteredException(newDist, existingRef);
			}
		}
		if (executables == null || executables.isEmpty()) {
			executables = PythonDistributionTools.getDefaultExecutableRelativePaths();
		}
		final List<Path> absoluteExecPaths;
		// Only the first entry decides whether all paths are relative. Relative paths are resolved
		// against the distribution root, e.g. root /opt/dist and bin/python give
		// /opt/dist/bin/python.
		if (!executables.get(0).isAbsolute()) {
			Path rootDir = PythonDistributionTools.resolveDistributionRootDir(newDist, distMode);
			absoluteExecPaths = executables.stream().map(rootDir::resolve).collect(Collectors.toList());
		} else {
			absoluteExecPaths = executables;
		}
		PythonDistributionReference distRef = verifyInstallationOnDisk(newDist, absoluteExecPaths, distMode);
		distributions.put(newDist, distRef);
	}

	/**
	 * Checks a local Python distribution installation
	 *
	 *
	 * @param newDist      Python distribution to be checked
	 * @param executables  Python distribution executables
	 * @param distMode mode of how the distribution will be registered
	 * @throws PythonDistributionRegistrationException if the Python distribution installation could not be verified
	 */
	@SuppressWarnings("java:S1141") // handle exception lint
	private PythonDistributionReference verifyInstallationOnDisk(PythonDistribution newDist, List<Path> executables,
																 PythonDistributionMode distMode)
			throws PythonDistributionRegistrationException {
		// An empty executable list is rejected, so the loop below runs at least once.
		if (executables == null || executables.isEmpty()) {
			throw new PythonDistributionRegistrationException("Python distribution has no executables!", newDist);
		}
		// Holds the last recorded failure. Executables are tried in order, the first that passes
		// verification wins, and only if none does is the recorded failure thrown.
		AtomicReference<PythonDistributionRegistrationException> caughtException = new AtomicReference<>();
		for (Path executable : executables) {
			Path testFile = null;
			try (InputStream testScriptIS =
						 PythonDistributionHandler.class
								 .getResourceAsStream("/com/lanveto/extension/resources/scripts/test/test.py")
			) {
				// Without the test script no executable can be tested, so the loop stops at once.
				if (testScriptIS == null) {
					caughtException.set(new PythonDistributionRegistrationException("Could not verify Python distribution installation due to test script not found",
							newDist));
					break;
				}
				if (!Files.exists(executable)) {
					throw new FileNotFoundException(executable.toString());
				}
				// One temporary copy per executable, deleted in the finally block even on failure.
				testFile = TempFileTools.createTempFile("pybundle-test", ".py");
				IOTools.copyStreamSynchronously(testScriptIS,
						Files.newOutputStream(testFile, StandardOpenOption.TRUNCATE_EXISTING), true);
				List<String> output = new ArrayList<>();
				StringJoiner errJoiner = new StringJoiner("\n");
				// Counts down once for stdout and once for stderr closing. Waiting on it after the
				// process ends ensures the output and error lists are complete.
				CountDownLatch latch = new CountDownLatch(2);
				ExternalProcess testResult = ExternalProcessBuilder.newBuilder()
						.outputConsumer(output::add)
						.errorConsumer(errJoiner::add)
						.awaitOutputStreamsClosing(latch)
						.id("distribution-test")
						.command(executable.toString(), testFile.toAbsolutePath().toString(),
								"--altair-devkit-version",
								PythonDistributionHandlerTools.REQUIRED_ALTAIR_DEVKIT_MIN_VERSION.getVersionString(),
								"--rm-ai-runtime-version",
								PythonDistributionHandlerTools.REQUIRED_SOLREVEX_AI_RUNTIME_MIN_VERSION.getVersionString())
						.startProcess();

				// Waits at most 30 seconds for the process, then at most 1 second for both
				// streams. Either limit leads to a TimeoutException.
				Process testProcess = testResult.getProcessFuture().get(30, TimeUnit.SECONDS);
				if (!latch.await(1, TimeUnit.SECONDS)) {
					throw new TimeoutException();
				}
				// Any stderr output counts as failure, even with exit code 0. The next executable
				// is then tried.
				if (errJoiner.length() > 0) {
					caughtException.set(new PythonDistributionRegistrationException(String.format("Failed to verify Python distribution, " +
							"error from Python was: %s with exit code %d", errJoiner, testProcess.exitValue()), newDist));
					continue;
				}
				if (output.isEmpty()) {
					caughtException.set(new PythonDistributionRegistrationException("Failed to verify Python distribution, no output from Python!",
							newDist));
					continue;
				}
				return checkDistributionCapabilitiesOnDisk(output, newDist, executable, distMode);
			} catch (InterruptedException e) {
				// Restores the interrupt flag. The loop still goes on to the next executable.
				Thread.currentThread().interrupt();
				caughtException.set(new PythonDistributionRegistrationException("Failed to verify Python distribution",
						newDist, e));
			} catch (FileNotFoundException e) {
				// A missing executable is recorded only if nothing failed before, so it does not
				// hide a more telling failure from an earlier executable.
				if (caughtException.get() == null) {
					caughtException.set(new PythonDistributionRegistrationException("Failed to verify Python distribution",
							newDist, e));
				}
			} catch (IOException e) {
				caughtException.set(new PythonDistributionRegistrationException("Failed to verify Python distribution",
						newDist, e));
			} catch (ExecutionException e) {
				// The cause is kept rather than the ExecutionException wrapper.
				caughtException.set(new PythonDistributionRegistrationException("Failed to verify Python distribution",
						newDist, e.getCause()));
			} catch (TimeoutException e) {
				caughtException.set(new PythonDistributionRegistrationException("Failed to verify Python distribution, test process did not finish",
						newDist));
			} finally {
				if (testFile != null) {
					FileUtils.deleteQuietly(testFile.toFile());
				}
			}
		}
		PythonDistributionRegistrationException ex = caughtException.get();
		if (ex != null) {
			throw ex;
		} else {
			// Every loop path either returns or records a failure, so this is reached only if that
			// rule is broken.
			throw new PythonDistributionRegistrationException("The Python distribution installation could not be verified but no exception was caught, unexpected state!",
					newDist);
		}
	}

	/**
	 * Checks the on-disk capabilities of the Python distribution as returned by the test script.
	 *
	 * @param output
	 * 		the test process output
	 * @param newDist
	 * 		Python distribution to be checked
	 * @param executable
	 * 		the executable path to the Python interpreter
	 * @param distMode
	 * 		mode of how the distribution will be registered
	 * @return Python distribution reference
	 * @throws PythonDistributionRegistrationException
	 * 		in case the required packages are not found and the distribution can not be used
	 */
	private PythonDistributionReference checkDistributionCapabilitiesOnDisk(List<String> output,
																			PythonDistribution newDist,
																			Path executable,
																			PythonDistributionMode distMode)
			throws PythonDistributionRegistrationException {
		// The test script must print exactly two lines: the Python version, then the
		// whitespace-separated capability names.
		int expectedLineCount = 2;
		if (output.size() != expectedLineCount) {
			throw new PythonDistributionRegistrationException(String.format("Failed to verify Python distribution %s, " +
					"output was %s, but should have been %d lines!", newDist.toDistributionString(), output, expectedLineCount),
					newDist);
		}
		String pyVersionStr = output.get(0);
		String supportedModesStr = output.get(1);
		Set<DistributionCapability> supportedCapabilities = new LinkedHashSet<>();
		// Only the first token is the version, e.g. "3.11.2 extra" gives 3.11.2.
		String[] versionParts = pyVersionStr.split("\\s");
		VersionNumber pythonVersion = new VersionNumber(versionParts[0]);
		// Versions below 3.9.0 are rejected, except 0.0.0, which is accepted as a cloud
		// distribution.
		if (!pythonVersion.isAtLeast(3, 9, 0)) {
			// Python version 0.0.0 marks a cloud distribution
			if (!pythonVersion.equals(new VersionNumber(0, 0, 0))) {
				throw new PythonDistributionRegistrationException(String.format("Failed to verify Python distribution %s, " +
						"Python version %s is below minimally required 3.9!", newDist.toDistributionString(), pythonVersion
						.getShortLongVersion()), newDist);
			}
			LogService.getRoot().log(Level.FINE, () -> String.format("Verified Python distribution %s is a cloud distribution, " +
					"skipping Python version check.", newDist.toDistributionString()));
		}
		String[] operatingModeParts = supportedModesStr.split("\\s");
		for (String supported : operatingModeParts) {
			// Empty tokens from repeated whitespace are skipped. Unknown capability names are
			// logged and dropped rather than failing verification.
			if (StringUtils.trimToNull(supported) != null) {
				try {
					supportedCapabilities.add(DistributionCapability.valueOf(supported));
				} catch (IllegalArgumentException e) {
					LogService.getRoot().log(Level.WARNING, () -> String.format("BUG: Unexpected distribution capability, ignoring: %s",
							supported));
				}
			}
		}
		// A distribution is only accepted if its capabilities enable at least one communication
		// mode.
		if (PythonDistributionTools.getSupportedCommunicationModes(supportedCapabilities).isEmpty()) {
			throw new PythonDistributionRegistrationException(String.format("Failed to verify Python distribution %s, " +
					"it does not have the required packages to support any communication mode!", newDist.toDistributionString()),
					newDist);
		}
		LogService.getRoot().log(Level.FINE, () -> String.format("Successfully verified Python distribution %s " +
				"(Python version: %s, supported capabilities: %s)", newDist.toDistributionString(), pythonVersion.getShortLongVersion(),
				supportedCapabilities)
		);
		return new PythonDistributionReference(newDist, executable, pythonVersion, supportedCapabilities, distMode);
	}

	/**
	 * Registers a cloud Python distribution.
	 *
	 * @param newDist
	 * 		Python distribution to be registered
	 * @param distMode mode of how the distribution will be registered
	 * @throws PythonDistributionRegistrationException
	 * 		in case the distribution could not be registered
	 */
	private void registerCloudDistribution(PythonDistribution newDist, PythonDistributionMode distMode)
			throws PythonDistributionRegistrationException {
		ValidationUtilV2.requireNonNull(newDist, "newDist");
		synchronized (distributions) {
			Optional<PythonDistribution> existingMatch = distributions.keySet().stream()
					.filter(newDist::equals).findFirst();
			if (existingMatch.isPresent()) {
				PythonDistributionReference existingRef = getDistributionReference(existingMatch.get());
				throw new PythonDistributionAlreadyRegisteredException(newDist, existingRef);
			}
		}
		// A cloud reference is built without a check on disk: path Paths.get("null"), version
		// 0.0.0 and only the AI Tools SDK capability.
		PythonDistributionReference distRef = new PythonDistributionReference(newDist, Paths.get("null"),
				new VersionNumber(0, 0, 0), new LinkedHashSet<>(Set.of(DistributionCapability.PACKAGE_AITOOLS_SDK)), distMode);
		distributions.put(newDist, distRef);
	}

	/**
	 * Informs registered listeners about Python distribution registration event.
	 *
	 * @param type
	 *            type of the event which happened
	 * @param pyDist
	 *            Python distribution which triggered the event
	 */
	private void fireHandlerEvent(PythonDistributionRegistrationEvent type, PythonDistribution pyDist) {
		// The list lock is needed to iterate a synchronized list. Listeners run later on the
		// notification thread, so one removed after this loop may still get a queued event.
		synchronized (listeners) {
			for (PythonDistributionHandlerEventListener listener : listeners) {
				notifyListener(() ->
						listener.pythonDistributionRegistrationChanged(new PythonDistributionHandlerEvent(type), pyDist));
			}
		}
	}

	/**
	 * Runnable method to enable logging in case a task could not be executed when it is about to be submitted.
	 *
	 * @param r
	 * 		task to be submitted
	 */
	private void notifyListener(Runnable r) {
		try {
			// Submission can be rejected if the executor is shut down. This is logged, not thrown,
			// so firing an event never fails the caller.
			listenerNotificationService.submit(r);
		} catch (RejectedExecutionException e) {
			LogService.getRoot().log(Level.WARNING, "Failed to notify listener about Python distribution handler event", e);
		}
	}
}
