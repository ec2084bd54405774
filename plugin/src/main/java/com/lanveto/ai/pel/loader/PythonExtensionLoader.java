/*
 * Finds extension ZIP archives in the lookup directories, turns each archive's extension.json plus
 * optional env.yml and requirements.txt into a PythonExtension, and registers the results.
 * loadExtensions runs the whole sequence: it can first unregister everything, then loads every
 * ZIP, keeps the newest version per namespace, registers those, refreshes registry state, and
 * finally registers a Python distribution for each eligible extension. A distribution listener is
 * attached when the class initializes. It keeps extension states in step with distributions that
 * are registered or unregistered later. Broken archives are logged and skipped, so one bad file
 * does not stop the rest.
 */
package com.lanveto.ai.pel.loader;

import com.lanveto.ai.pel.distribution.PythonDistribution;
import com.lanveto.ai.pel.distribution.PythonDistributionHandler;
import com.lanveto.ai.pel.python.event.PythonDistributionHandlerEventListener;
import com.lanveto.ai.pel.python.exception.PythonExtensionInvalidException;
import com.lanveto.ai.pel.util.FileTools;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ProgressThreadStoppedException;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.license.verification.JarVerifier;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ProgressListener;
import com.solrevex.tools.ValidationUtilV2;
import com.solrevex.tools.plugin.Plugin;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class to load Python extensions and register them in the {@link PythonExtensionRegistry}
 */
public enum PythonExtensionLoader {
	/**
	 * Declares no constants, so the enum cannot be instantiated and acts only as a holder for
	 * static members.
	 */
	;

	/** The file ending for Python extension ZIPs */
	public static final String PYTHON_EXTENSION_SUFFIX = ".zip";

	/**
	 * Moves extensions between NOT_READY and the two ready states when the distribution they name
	 * is registered or unregistered. Extensions in any other state, or bound to another
	 * distribution, are left unchanged.
	 */
	private static final PythonDistributionHandlerEventListener DISTRIBUTION_LISTENER = (event, pyDist) -> {
		switch(event.getEventType()) {
			case PYTHON_DISTRIBUTION_REGISTERED:
				PythonExtensionRegistry.INSTANCE.getAllExtensions().forEach(pyExt -> {
					if(pyDist.equals(pyExt.getPythonDist()) && pyExt.getCurrentState() == ExtensionState.NOT_READY) {
						// An empty outdated-package list for the distribution yields READY; any
						// outdated package yields READY_OUTDATED.
						if(PythonDistributionHandler.INSTANCE.getOutdatedPackages(pyDist).isEmpty()) {
							pyExt.setState(ExtensionState.READY);
						} else {
							pyExt.setState(ExtensionState.READY_OUTDATED);
						}
					}
				});
				break;
			case PYTHON_DISTRIBUTION_UNREGISTERED:
				PythonExtensionRegistry.INSTANCE.getAllExtensions().forEach(pyExt -> {
					// Both ready variants fall back to NOT_READY, while states such as OLD_VERSION
					// or FORBIDDEN are kept as they are.
					if(pyDist.equals(pyExt.getPythonDist()) && (pyExt.getCurrentState() == ExtensionState.READY || pyExt.getCurrentState() == ExtensionState.READY_OUTDATED)) {
						pyExt.setState(ExtensionState.NOT_READY);
					}
				});
				break;
			default:
				// other event types are ignored
		}
	};

	static {
		// Runs once, at class initialization, so the listener is already attached before the first
		// load.
		PythonDistributionHandler.INSTANCE.addEventListener(DISTRIBUTION_LISTENER);
	}

	/**
	 * Loads all extensions from the lookup directories and registers them
	 *
	 * @param reloading
	 * 		whether extensions are already loaded that should be unloaded, replaced or reloaded
	 */
	public static void loadExtensions(boolean reloading, Optional<ProgressListener> progress, BooleanSupplier cancelledSupplier) {
		// Both arguments are required even though the progress listener is optional; pass
		// Optional.empty() rather than null.
		ValidationUtilV2.requireNonNull(progress, "progress");
		ValidationUtilV2.requireNonNull(cancelledSupplier, "cancelledSupplier");
		try {
			LogService.getRoot().log(Level.FINE, "Starting loading of Python extensions");
			// find directories to load extensions from
			List<Path> lookupDirs = PythonExtensionTools.getExtensionLookupDirectories();
			LogService.getRoot().log(Level.INFO,
					() -> String.format("Looking for Python extensions in the following directories: %s", lookupDirs));

			// if this is a reload, unregister all previous extensions
			if (reloading) {
				// Done before scanning so the registrations below start from an emptied registry.
				PythonExtensionRegistry.INSTANCE.unregisterAllExtensions();
			}

			// extensions found in ZIP files
			AtomicInteger progressCounter = new AtomicInteger(0);
			List<PythonExtension> pythonExtensions = loadExtensionsFromFolder(lookupDirs);
			int numberOfExtensions = pythonExtensions.size();
			LogService.getRoot().log(Level.FINE, () -> "Found " + numberOfExtensions + " Python extensions to load");
			// Two steps per found archive, one for registering it and one for its distribution;
			// e.g. 3 ZIPs give a total of 6. Archives dropped as older versions or skipped by
			// state never increment, so the count can stop short of the total.
			progress.ifPresent(pl -> pl.setTotal(numberOfExtensions * 2));
			registerExtensions(pythonExtensions, progressCounter, progress, cancelledSupplier);
			// Runs between the two phases so that any state it assigns is already in place when
			// registerExtensionDistributions filters extensions by state.
			PythonExtensionRegistry.INSTANCE.updateExtensionRegistrationsRelatedToSecurityAndMissingDependencies(true, false);
			registerExtensionDistributions(progressCounter, progress, cancelledSupplier);
		} catch (ProgressThreadStoppedException e) {
			LogService.getRoot().log(Level.INFO, "Cancelled registration of Python extensions");
		} catch (Exception e) {
			LogService.getRoot().log(Level.SEVERE, "Failed to load Python extensions", e);
		}
	}

	/**
	 * Parses the provided extension file and loads the Python extension from it.
	 *
	 * @param extPath
	 * 		the {@link Path} to the ZIP file from which the Python extension should be loaded
	 * @return the successfully loaded {@link PythonExtension}
	 * @throws IOException
	 * 		if the extension file could not be accessed
	 * @throws PythonExtensionInvalidException
	 * 		if the provided file is not a valid Python extension file (e.g. corrupt or missing entries)
	 */
	public static PythonExtension loadExtensionFromFile(Path extPath) throws IOException, PythonExtensionInvalidException {
		ValidationUtilV2.requireNonNull(extPath, "extPath");
		// Only the file name is checked here, so a directory named like a ZIP passes and is
		// rejected later in loadExtensionFromZip with FileNotFoundException.
		String extFileName = extPath.getFileName().toString();
		if (!extFileName.endsWith(PYTHON_EXTENSION_SUFFIX)) {
			throw new PythonExtensionInvalidException(String.format("%s does not have the expected Python extension suffix '%s'.", extFileName, PYTHON_EXTENSION_SUFFIX));
		}

		LogService.getRoot().log(Level.FINE, () -> String.format("Loading Python extension from file %s", extFileName));
		// The timing only feeds the FINE log message below.
		long start = System.currentTimeMillis();

		// from zip
		PythonExtension pyExt = loadExtensionFromZip(extPath);

		long end = System.currentTimeMillis();
		LogService.getRoot().log(Level.FINE, () -> String.format("Successfully loaded Python extension %s [%s] in %dms", pyExt.getName(), pyExt.getVersion().getShortLongVersion(), end - start));
		return pyExt;
	}

	/**
	 * Keeps one extension per namespace, the one with the highest version, and registers only
	 * those; losers are marked OLD_VERSION and never registered. Example: ZIPs with 1.0 then 2.0
	 * for the same namespace leave 2.0 in the map and 1.0 marked OLD_VERSION.
	 */
	private static void registerExtensions(List<PythonExtension> pythonExtensions, AtomicInteger progressCounter, Optional<ProgressListener> progress, BooleanSupplier cancelledSupplier) {
		Map<String, PythonExtension> extMap = new HashMap<>();
		for(PythonExtension newExt : pythonExtensions) {
			// Cancelling inside this loop returns before anything is registered, because
			// registration only happens in the second loop.
			if (cancelledSupplier.getAsBoolean()) {
				LogService.getRoot().log(Level.INFO, "Cancelled registration of Python extensions");
				return;
			}

			// check if we already have an extension with this namespace
			PythonExtension existingExt = extMap.get(newExt.getNamespace());

			// we only load the latest version of each extension
			// which is also the one that we store as value in the map
			// if there are multiple versions in the folder
			// only the newest version will be kept as value in the map and
			// the older versions will be logged
			PythonExtension extToKeep = newExt;
			if (existingExt != null) {
				// we already have an extension with this namespace,
				// so we compare versions
				VersionNumber existingVersion = existingExt.getVersion();

				// isAtLeast sends ties to the extension seen first, so for two equal versions the
				// order of the directory listing decides which one is kept.
				if (existingVersion.isAtLeast(newExt.getVersion())) {
					LogService.getRoot().log(Level.INFO, () -> String.format("Ignored Python extension %s with version [%s] because version [%s] exists", newExt.getName(), newExt.getVersion().getShortLongVersion(), existingVersion.getShortLongVersion()));
					newExt.setState(ExtensionState.OLD_VERSION);
					// keep existing version since it is the newer one
					extToKeep = existingExt;
				} else {
					// log and keep new version instead and overwrite the val in the map in the next step
					LogService.getRoot().log(Level.INFO, () -> String.format("Ignored Python extension %s with version [%s] because version [%s] exists", existingExt.getName(), existingVersion.getShortLongVersion(), newExt.getVersion().getShortLongVersion()));
					existingExt.setState(ExtensionState.OLD_VERSION);
				}
			}
			// overwrite with version to keep
			extMap.put(extToKeep.getNamespace(), extToKeep);
		}

		// now we have the newest version for all extensions in the directory
		for (PythonExtension pyExt : extMap.values()) {
			// HashMap iteration order is unspecified, so kept extensions are registered in no
			// particular order; the counter advances once per kept extension.
			PythonExtensionRegistry.INSTANCE.registerExtension(pyExt, false);
			progress.ifPresent(pl-> pl.setCompleted(progressCounter.incrementAndGet()));
		}
	}

	/**
	 * Registers a Python distribution for every registered extension that is not FORBIDDEN,
	 * MISSING_DEPENDENCY or UNREGISTERED. It handles them one at a time and checks for
	 * cancellation between extensions.
	 */
	private static void registerExtensionDistributions(AtomicInteger progressCounter, Optional<ProgressListener> progress, BooleanSupplier cancelledSupplier){
		List<PythonExtension> pythonExtensions = PythonExtensionRegistry.INSTANCE.getAllExtensions();
		List<PythonDistribution> registeredDistributions = PythonDistributionHandler.INSTANCE.getRegisteredDistributions();
		// Extensions whose distribution is already registered come first. List.sort is stable, so
		// within each group the registry's order is preserved.
		pythonExtensions.sort((ext1, ext2) -> {
			if(registeredDistributions.contains(ext1.getPythonDist()) && !registeredDistributions.contains(ext2.getPythonDist())) return -1;
			if(!registeredDistributions.contains(ext1.getPythonDist()) && registeredDistributions.contains(ext2.getPythonDist())) return 1;
			return 0;
		});
		for (PythonExtension pyExt: pythonExtensions){
			if (cancelledSupplier.getAsBoolean()) {
				LogService.getRoot().log(Level.INFO, "Cancelled registration of Python extensions");
				return;
			}
			if (pyExt.getCurrentState() != ExtensionState.FORBIDDEN &&
					pyExt.getCurrentState() != ExtensionState.MISSING_DEPENDENCY &&
					pyExt.getCurrentState() != ExtensionState.UNREGISTERED){
				// With a progress listener each registration runs in its own indeterminate,
				// non-cancelable ProgressThread. startAndWait blocks until it finishes, so the
				// work still proceeds strictly in sequence.
				if(progress.isPresent()) {
					String i18nKey = "pel.register_dist";
					ProgressThread progressThread = new ProgressThread(i18nKey, false, pyExt.getName()) {
						@Override
						public void run() {
							PythonDistributionHandler.INSTANCE.registerDistributionForExtension(pyExt, false);
						}
					};
					progressThread.addDependency(i18nKey);
					progressThread.setIndeterminate(true);
					progressThread.setCancelable(false);
					progressThread.startAndWait();
					// Only this branch advances the counter; without a listener there is nothing
					// to report.
					progress.get().setCompleted(progressCounter.incrementAndGet());
				} else {
					PythonDistributionHandler.INSTANCE.registerDistributionForExtension(pyExt, false);
				}
			}
		}
	}

	/**
	 * Collects extensions from every existing folder, in the given list order; the list must not
	 * be empty. Files.list is not recursive and its order within a folder is unspecified.
	 */
	private static List<PythonExtension> loadExtensionsFromFolder(List<Path> folders) throws IOException {
		ValidationUtilV2.requireNonEmptyList(folders, "folders");
		List<PythonExtension> extensions = new ArrayList<>();
		for (Path folder : folders) {
			// check if default dir exists, if not create it
			if(Files.notExists(folder)) {
				// python extension lookup directory is missing and is the default one, try to create it
				if(folder.equals(FileTools.getPythonExtensionLookupDirectory())) {
					try {
						Files.createDirectory(folder);
					} catch (IOException e) {
						LogService.getRoot().log(Level.WARNING, "Failed to create missing default Python extension lookup directory, skipping!", e);
					}
				}
				continue;
			}

			// The stream holds an open directory handle, hence try-with-resources.
			try (Stream<Path> extensionFiles = Files.list(folder)) {
				extensionFiles
						.filter(p -> p.toString().endsWith(PYTHON_EXTENSION_SUFFIX))
						.forEach(extPath -> {
					// Each archive fails on its own: invalid content and any other exception are
					// logged and the file is skipped, so one broken ZIP does not stop the others.
					try {
						extensions.add(loadExtensionFromFile(extPath));
					} catch (PythonExtensionInvalidException e1) {
						LogService.getRoot().log(Level.SEVERE, e1, () -> String.format("File '%s' is not a valid Python extension, skipping.", extPath.getFileName().toString()));
					} catch (Exception e1) {
						LogService.getRoot().log(Level.SEVERE, e1, () -> String.format("Failed to load Python extension from file '%s'", extPath.getFileName().toString()));
					}
						});
			}
		}
		return extensions;
	}

	/**
	 * Builds a PythonExtension from the archive's extension.json and its optional env.yml and
	 * requirements.txt. namespace, version and environment go through validators that throw
	 * PythonExtensionInvalidException on blank or malformed values. license, vendor, dependencies,
	 * data_objects and list_operators_at_root_level may be absent.
	 */
	private static PythonExtension loadExtensionFromZip(Path zipFile) throws IOException, PythonExtensionInvalidException {
		ValidationUtilV2.requireNonNull(zipFile, "zipFile");
		if (Files.exists(zipFile) && !Files.isDirectory(zipFile)) {
			JsonObject root = readJson(zipFile);
			JsonObject extension = root.getAsJsonObject("extension");
			String namespace = validateNamespace(extension.get("namespace").getAsString());

			String extName = extension.get("name").getAsString();

			String licenseName = getAsStringOrNull(extension, "license");
			String vendor = getAsStringOrNull(extension, "vendor");

			// Opens the archive again as a JAR; the result is stored on the extension but never
			// stops loading.
			boolean signedAndUnmanipulated = isSignedAndUnmanipulated(zipFile, extName);

			String envDefinitionYml = readEnvironment(zipFile, extName);
			String pipRequirementsTxt = readPipRequirements(zipFile, extName);

			// A blank name is replaced by the capitalised namespace, e.g. namespace "demo" becomes
			// "Demo". The signature check and file reads above still used the raw name in their
			// log messages.
			if(StringUtils.trimToNull(extName) == null) {
				// set extName to namespace if missing
				extName = StringUtils.capitalize(namespace);
			}
			Set<PythonExtensionDependency> dependencies = getExtensionDependencies(extension.get("dependencies"));

			PythonExtension pyExt = new PythonExtension(signedAndUnmanipulated,
					zipFile,
					Plugin.getPluginByExtensionId("rmx_pel"),
					namespace,
					licenseName,
					extName,
					getAndValidateBoolean(extension.get("list_operators_at_root_level"), false),
					getAndValidateVersion(extension.get("version").getAsString()),
					vendor,
					extension.get("module").getAsString(),
					getAndValidateDistribution(extension.get("environment").getAsString()),
					dependencies,
					envDefinitionYml,
					pipRequirementsTxt,
					getSerializableDataClasses(root.getAsJsonArray("data_objects")));

			// Operator parsing and resource registration take the fully built extension, so they
			// run after construction and before it is returned.
			pyExt.setPythonOperatorDescriptions(PythonOperatorParser.parseOperators(pyExt, root));
			PythonExtensionResourceLoader.registerExtensionResources(pyExt);
			return pyExt;
		}

		// Reached when the path does not exist or is a directory.
		throw new FileNotFoundException(zipFile.toString());
	}

	/**
	 * Returns true only if opening the archive and verifying every entry except the two excluded
	 * META-INF names completes without any exception. Every failure path logs and returns false.
	 */
	private static boolean isSignedAndUnmanipulated(Path zipFile, String extName) {
		boolean signedAndUnmanipulated = false;
		try (JarFile jarFile = new JarFile(zipFile.toFile())) {
			// get and make reflective method accessible
			Method verifyMethod = JarVerifier.class.getDeclaredMethod("getAndVerifyEntry", JarFile.class, String.class);
			verifyMethod.setAccessible(true);
			// verify all entries in the jar, ignore the signature files themselves
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				String entryName = entries.nextElement().getName();
				if (!"META-INF/RLIC.SF".equals(entryName) && !"META-INF/RLIC.RSA".equals(entryName)) {
					verifyMethod.invoke(null, jarFile, entryName);
				}
			}
			// setAccessible(false) is not needed since the method object is a local variable
			signedAndUnmanipulated = true;
			LogService.getRoot().log(Level.INFO, "Python extension '%s' is signed.".formatted(extName));
		} catch (InvocationTargetException e) {
			// The wrapped cause decides the message. GeneralSecurityException is reported as
			// unsigned at INFO, SecurityException as an invalid signature at WARNING, and anything
			// else as a verification failure.
			if (e.getCause() instanceof GeneralSecurityException) {
				LogService.getRoot().log(Level.INFO, "Python extension '%s' is unsigned!".formatted(extName));
			} else if (e.getCause() instanceof SecurityException) {
				LogService.getRoot().log(Level.WARNING, "Python extension '%s' signature invalid: %s!".formatted(extName, ((SecurityException) e.getCause()).getMessage()));
			} else {
				LogService.getRoot().log(Level.WARNING, "Failed to verify Python extension '%s' signature: %s".formatted(extName, e.getMessage()), e.getCause());
			}
		} catch (Exception e) {
			LogService.getRoot().log(Level.WARNING, "Failed to verify Python extension '%s': %s".formatted(extName, e.getMessage()), e);
		}
		return signedAndUnmanipulated;
	}

	/**
	 * Maps each data object class name to the set of names it is compatible with. numpy.ndarray is
	 * always present, with an empty set unless the array declares it; a later entry with the same
	 * name replaces an earlier one.
	 */
	private static Map<String, Set<String>> getSerializableDataClasses(JsonArray serializableClassesArray) {
		Map<String, Set<String>> result = new HashMap<>();
		// default adapter for numpy if not existing
		result.put("numpy.ndarray", new HashSet<>());
		if(serializableClassesArray != null) {
			for (int i = 0; i < serializableClassesArray.size(); i++) {
				JsonObject jsonObject = serializableClassesArray.get(i).getAsJsonObject();
				result.put(jsonObject.get("name").getAsString(), getStringSet(jsonObject.get("compatible_with").getAsJsonArray()));
			}
		}
		return result;
	}

	/**
	 * A missing, JSON null or primitive value yields an empty set. Otherwise each array element
	 * needs name and min_version, and an entry whose namespace or version fails validation is
	 * logged and dropped rather than failing the whole extension.
	 */
	private static Set<PythonExtensionDependency> getExtensionDependencies(JsonElement dependenciesElement) {
		Set<PythonExtensionDependency> dependencies = new HashSet<>();
		if(dependenciesElement != null
				&& !dependenciesElement.isJsonNull()
				&& !dependenciesElement.isJsonPrimitive()) {
			for (JsonElement dependencyElement : dependenciesElement.getAsJsonArray()) {
				JsonObject dependencyObject = dependencyElement.getAsJsonObject();
				String namespace = dependencyObject.get("name").getAsString();
				String minVersion = dependencyObject.get("min_version").getAsString();
				try {
					dependencies.add(new PythonExtensionDependency(validateNamespace(namespace), getAndValidateVersion(minVersion)));
				} catch (PythonExtensionInvalidException e) {
					LogService.getRoot().log(Level.WARNING, () -> String.format("Skipping invalid extension dependency '%s'", namespace));
				}
			}
		}
		return dependencies;
	}

	private static JsonObject readJson(Path extension) throws IOException, PythonExtensionInvalidException {
		// The entry is looked up by name only. Malformed JSON surfaces as a RuntimeException and
		// is rethrown as PythonExtensionInvalidException, while I/O errors propagate unchanged.
		ZipEntry entry = new ZipEntry("extension.json");
		Gson gson = new Gson();
		try(ZipFile zip = new ZipFile(extension.toFile());
		InputStream stream = zip.getInputStream(entry)) {
			String json = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
			return gson.fromJson(json, JsonObject.class);
		} catch (RuntimeException e) {
			throw new PythonExtensionInvalidException(e);
		}
	}

	/**
	 * Returns the env.yml text, or null when the archive has none or it cannot be read. Both cases
	 * are logged rather than failing the load.
	 */
	private static String readEnvironment(Path extension, String extName) {
		try (ZipFile zip = new ZipFile(extension.toFile())) {
			ZipEntry entry = zip.getEntry("env.yml");

			if (entry == null) {
				LogService.getRoot().log(Level.INFO, () -> String.format("Python extension %s has no conda env.yml file. Miniforge env management not possible.", extName));
				return null;
			} else {
				InputStream stream = zip.getInputStream(entry);
				return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException ex) {
			LogService.getRoot().log(Level.WARNING, ex, () -> String.format("Cannot read conda env.yml file from Python extension %s. Miniforge env management not possible.", extName));
			return null;
		}
	}

	/**
	 * Same contract as readEnvironment, for requirements.txt; a missing file is logged only at
	 * FINE.
	 */
	private static String readPipRequirements(Path extension, String extName) {
		try (ZipFile zip = new ZipFile(extension.toFile())) {
			ZipEntry entry = zip.getEntry("requirements.txt");

			if (entry == null) {
				LogService.getRoot().log(Level.FINE, () -> String.format("Python extension %s has no pip requirements.txt file.", extName));
				return null;
			} else {
				InputStream stream = zip.getInputStream(entry);
				return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException ex) {
			LogService.getRoot().log(Level.WARNING, ex, () -> String.format("Cannot read pip requirements.txt file from Python extension %s. Pip package installation not possible.", extName));
			return null;
		}
	}

	/**
	 * Rejects null, empty and whitespace-only values before checking for colons, and returns the
	 * input unchanged, untrimmed, when valid.
	 */
	private static String validateNamespace(String namespace) throws PythonExtensionInvalidException {
		if(StringUtils.trimToNull(namespace) == null) {
			throw new PythonExtensionInvalidException(String.format("'namespace' field must not be empty, but was %s", namespace));
		}

		// ban colons to make sure namespace:operator identifier works
		if(namespace.contains(":")) {
			throw new PythonExtensionInvalidException(String.format("'namespace' field must not contain ':', but was %s", namespace));
		}
		return namespace;
	}

	/**
	 * Returns the default for a missing, null, non-primitive or blank value. Otherwise Gson's
	 * getAsBoolean applies, under which a string other than "true" (ignoring case) reads as false.
	 */
	private static boolean getAndValidateBoolean(JsonElement element, boolean defaultIfMissing) {
		if(element != null
				&& !element.isJsonNull()
				&& element.isJsonPrimitive()
				&& StringUtils.trimToNull(element.getAsString()) != null) {
			return element.getAsBoolean();
		}
		return defaultIfMissing;
	}

	/**
	 * Blank values are rejected before parsing; a VersionNumber parse error is rethrown as
	 * PythonExtensionInvalidException with the original as its cause.
	 */
	private static VersionNumber getAndValidateVersion(String version) throws PythonExtensionInvalidException {
		if(StringUtils.trimToNull(version) == null) {
			throw new PythonExtensionInvalidException(String.format("'version' field must not be empty, but was %s", version));
		}

		try {
			return new VersionNumber(version);
		} catch (VersionNumber.VersionNumberException e) {
			throw new PythonExtensionInvalidException("'version' field must contain a valid version number, e,g. '1.0.0'!", e);
		}
	}

	/**
	 * Splits on colons into a name and an optional second part: "py" gives ("py", null), "py:3"
	 * gives ("py", "3"), and "a:b:c" keeps the first and last pieces, ("a", "c"). String.split
	 * drops trailing empty pieces, so "py:" also gives ("py", null).
	 */
	private static PythonDistribution getAndValidateDistribution(String envString) throws PythonExtensionInvalidException {
		if(StringUtils.trimToNull(envString) == null) {
			throw new PythonExtensionInvalidException(String.format("'envString' field must not be empty, but was %s", envString));
		}

		String[] envSplit = envString.split(":");
		if(envSplit.length == 1) {
			return new PythonDistribution(envSplit[0], null);
		} else if (envSplit.length == 2) {
			return new PythonDistribution(envSplit[0], envSplit[1]);
		} else {
			LogService.getRoot().log(Level.WARNING, () -> String.format("'envString' field has unexpectedly more than one colon '%s', ignoring middle section", envString));
			return new PythonDistribution(envSplit[0], envSplit[envSplit.length - 1]);
		}
	}

	/**
	 * Absent members and JSON null both give null; any other value is read with getAsString.
	 */
	private static String getAsStringOrNull(JsonObject object, String member) {
		if (object.has(member)) {
			JsonElement element = object.get(member);
			if (!element.isJsonNull()) {
				return element.getAsString();
			}
		}
		return null;
	}

	/**
	 * A null array gives an empty set, and repeated strings collapse to one.
	 */
	private static Set<String> getStringSet(JsonArray jsonArray) {
		Set<String> result = new HashSet<>();
		if(jsonArray != null) {
			for (int i = 0; i < jsonArray.size(); i++) {
				result.add(jsonArray.get(i).getAsString());
			}
		}
		return result;
	}

}
