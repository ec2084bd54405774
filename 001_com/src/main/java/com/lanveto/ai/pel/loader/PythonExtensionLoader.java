/*
 * Reads Python extension zip archives from a lookup folder, turns each archive's extension.json,
 * optional env.yml and optional requirements.txt into a PythonExtension, and registers the
 * results. loadExtensions drives the flow in a fixed order: optionally clear the registry, load
 * every zip in the folder, keep only the newest version per namespace, register those, update
 * registrations related to missing dependencies, then register a Python distribution for every
 * registered extension. A listener attached during class initialization keeps extension states in
 * step with distribution events, moving matching extensions between NOT_READY and READY. Progress
 * is counted in two steps per loaded extension, one per phase.
 */
package com.lanveto.ai.pel.loader;

import com.lanveto.ai.pel.distribution.PythonDistribution;
import com.lanveto.ai.pel.distribution.PythonDistributionHandler;
import com.lanveto.ai.pel.python.event.PythonDistributionHandlerEventListener;
import com.lanveto.ai.pel.python.exception.PythonExtensionInvalidException;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrevex.gui.tools.ProgressThread;
import com.solrevex.gui.tools.ProgressThreadStoppedException;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ProgressListener;
import com.solrevex.tools.ValidationUtilV2;
import com.solrevex.tools.plugin.Plugin;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.logging.Level;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang3.StringUtils;

/**
 * Loads the Python extensions from specified locations into memory.
 */
public enum PythonExtensionLoader {
    /**
     * An enum with no constants cannot be instantiated, so the type serves only as a holder of
     * static members.
     */
    ;

    /**
     * Matched case-sensitively with endsWith, both when filtering the folder listing and when
     * loadExtensionFromFile checks a path, so a file ending in ".ZIP" is skipped or rejected.
     */
    public static final String PYTHON_EXTENSION_SUFFIX = ".zip";
    private static final PythonDistributionHandlerEventListener DISTRIBUTION_LISTENER;

    static {
        // Only extensions whose distribution equals the event's distribution and that are in the
        // opposite state change; states such as OLD_VERSION are left alone by both branches.
        DISTRIBUTION_LISTENER = (event, pyDist) -> {
            switch (event.getEventType()) {
                case PYTHON_DISTRIBUTION_REGISTERED:
                    PythonExtensionRegistry.INSTANCE.getAllExtensions().forEach(pyExt -> {
                        if (pyDist.equals(pyExt.getPythonDist()) && pyExt.getCurrentState() == ExtensionState.NOT_READY) {
                            pyExt.setState(ExtensionState.READY);
                        }
                    });
                    break;
                case PYTHON_DISTRIBUTION_UNREGISTERED:
                    PythonExtensionRegistry.INSTANCE.getAllExtensions().forEach(pyExt -> {
                        if (pyDist.equals(pyExt.getPythonDist()) && pyExt.getCurrentState() == ExtensionState.READY) {
                            pyExt.setState(ExtensionState.NOT_READY);
                        }
                    });
                    break;
                default:
                    // nothing to do here
                    break;
            }
        };
        // Runs once, when the enum is first initialized; reading the compile-time constant
        // PYTHON_EXTENSION_SUFFIX alone does not trigger initialization, but calling any static
        // method does.
        PythonDistributionHandler.INSTANCE.addEventListener(DISTRIBUTION_LISTENER);
    }

    /**
     * Loads all extensions from the directory returned by {@link PythonExtensionTools#getExtensionLookupDirectory()}
     * and registers them in the registry.
     *
     * @param reloading
     *            Indicates if all extensions should be unregistered from the registry, essentially starting fresh
     * @param progress
     *            Optional progress listener that is updated while loading
     * @param cancelledSupplier
     *            breaks execution if the supplier returns true
     */
    public static void loadExtensions(boolean reloading, Optional<ProgressListener> progress,
            BooleanSupplier cancelledSupplier) {
        // Only the Optional itself must be non-null; an empty Optional means loading runs without
        // progress updates.
        ValidationUtilV2.requireNonNull(progress, "progress");
        ValidationUtilV2.requireNonNull(cancelledSupplier, "cancelledSupplier");
        try {
            Path lookupDir = PythonExtensionTools.getExtensionLookupDirectory();
            LogService.getRoot().log(Level.INFO, () -> String.format("Looking for Python extensions in %s", lookupDir));
            // Clearing happens before the folder is read, so a reload replaces the previous set
            // instead of adding to it.
            if (reloading) {
                PythonExtensionRegistry.INSTANCE.unregisterAllExtensions();
            }
            AtomicInteger progressCounter = new AtomicInteger(0);
            List<PythonExtension> pythonExtensions = loadExtensionsFromFolder(lookupDir);
            int numberOfExtensions = pythonExtensions.size();
            // two phases: register extensions, register distributions
            progress.ifPresent(pl -> pl.setTotal(numberOfExtensions * 2));
            registerExtensions(pythonExtensions, progressCounter, progress, cancelledSupplier);
            // Runs after all kept extensions are registered, so dependencies between them can be
            // looked up, and before any distribution is registered.
            PythonExtensionRegistry.INSTANCE.updateExtensionRegistrationsRelatedToMissingDependencies(false);
            registerExtensionDistributions(progressCounter, progress, cancelledSupplier);
        } catch (ProgressThreadStoppedException e) {
            LogService.getRoot().log(Level.INFO, "Cancelled registration of Python extensions");
        } catch (Exception e) {
            LogService.getRoot().log(Level.SEVERE, "Failed to load Python extensions", e);
        }
    }

    /**
     * Rejects paths without the suffix, then delegates to loadExtensionFromZip; the timing around
     * that call feeds only the FINE log message.
     */
    public static PythonExtension loadExtensionFromFile(Path extPath) throws IOException, PythonExtensionInvalidException {
        ValidationUtilV2.requireNonNull(extPath, "extPath");
        String extFileName = extPath.getFileName().toString();
        if (!extFileName.endsWith(PYTHON_EXTENSION_SUFFIX)) {
            throw new PythonExtensionInvalidException(
                    String.format("%s does not have the expected Python extension suffix '%s'.", extFileName,
                            PYTHON_EXTENSION_SUFFIX));
        }
        LogService.getRoot().log(Level.FINE, () -> String.format("Loading Python extension from file %s", extFileName));
        long start = System.currentTimeMillis();
        PythonExtension pyExt = loadExtensionFromZip(extPath);
        long end = System.currentTimeMillis();
        LogService.getRoot().log(Level.FINE, () -> String.format("Successfully loaded Python extension %s [%s] in %dms",
                pyExt.getName(), pyExt.getVersion().getShortLongVersion(), end - start));
        return pyExt;
    }

    /**
     * Removes duplicate namespaces, keeping the higher version, then registers the survivors. For
     * example, if 1.0 is seen before 2.0, 1.0 is marked OLD_VERSION and replaced; if 2.0 is seen
     * first, the new 1.0 is marked OLD_VERSION. When isAtLeast holds for equal versions, the
     * extension listed first wins, so the result depends on folder listing order.
     */
    private static void registerExtensions(List<PythonExtension> pythonExtensions, AtomicInteger progressCounter,
            Optional<ProgressListener> progress, BooleanSupplier cancelledSupplier) {
        Map<String, PythonExtension> extMap = new HashMap<>();
        for (PythonExtension newExt : pythonExtensions) {
            // Cancellation is checked only in this deduplication loop, and it returns before the
            // registration loop below, so a cancel here registers none of the extensions.
            if (cancelledSupplier.getAsBoolean()) {
                LogService.getRoot().log(Level.INFO, "Cancelled registration of Python extensions");
                return;
            }
            PythonExtension existingExt = extMap.get(newExt.getNamespace());
            PythonExtension extToKeep = newExt;
            if (existingExt != null) {
                VersionNumber existingVersion = existingExt.getVersion();
                if (existingVersion.isAtLeast(newExt.getVersion())) {
                    LogService.getRoot().log(Level.INFO,
                            () -> String.format("Ignored Python extension %s with version [%s] because version [%s] exists",
                                    newExt.getName(), newExt.getVersion().getShortLongVersion(),
                                    existingVersion.getShortLongVersion()));
                    newExt.setState(ExtensionState.OLD_VERSION);
                    extToKeep = existingExt;
                } else {
                    LogService.getRoot().log(Level.INFO,
                            () -> String.format("Ignored Python extension %s with version [%s] because version [%s] exists",
                                    existingExt.getName(), existingVersion.getShortLongVersion(),
                                    newExt.getVersion().getShortLongVersion()));
                    existingExt.setState(ExtensionState.OLD_VERSION);
                }
            }
            extMap.put(extToKeep.getNamespace(), extToKeep);
        }
        // HashMap iteration order is arbitrary, so the order of registration and of progress
        // updates is not the folder order.
        for (PythonExtension pyExt : extMap.values()) {
            //registration is needed to look up dependencies
            PythonExtensionRegistry.INSTANCE.registerExtension(pyExt, false);
            // update progress
            progress.ifPresent(pl -> pl.setCompleted(progressCounter.incrementAndGet()));
        }
    }

    /**
     * Works on every extension in the registry, including ones left from earlier calls when
     * loadExtensions was not reloading.
     */
    private static void registerExtensionDistributions(AtomicInteger progressCounter,
            Optional<ProgressListener> progress, BooleanSupplier cancelledSupplier) {
        List<PythonExtension> pythonExtensions = PythonExtensionRegistry.INSTANCE.getAllExtensions();
        List<PythonDistribution> registeredDistributions = PythonDistributionHandler.INSTANCE.getRegisteredDistributions();
        // The comparator returns 0 whenever both or neither distribution is registered; List.sort
        // is stable, so extensions within each group keep their relative order.
        pythonExtensions.sort((ext1, ext2) -> {
            // move extensions whose distribution is already registered up front
            if (registeredDistributions.contains(ext1.getPythonDist())
                    && !registeredDistributions.contains(ext2.getPythonDist())) {
                return -1;
            } else if (!registeredDistributions.contains(ext1.getPythonDist())
                    && registeredDistributions.contains(ext2.getPythonDist())) {
                return 1;
            } else {
                return 0;
            }
        });
        for (PythonExtension pyExt : pythonExtensions) {
            // Cancellation is checked only between extensions; a distribution registration already
            // running is not interrupted, and its thread is set non-cancelable.
            if (cancelledSupplier.getAsBoolean()) {
                LogService.getRoot().log(Level.INFO, "Cancelled registration of Python extensions");
                return;
            }
            // With a listener, each registration runs inside a ProgressThread started with
            // startAndWait before the counter advances; without one, it runs directly on the
            // calling thread.
            if (progress.isPresent()) {
                String i18nKey = "pel.register_dist";
                ProgressThread progressThread = new ProgressThread(i18nKey, false, pyExt.getName()) {
                    @Override
                    public void run() {
                        PythonDistributionHandler.INSTANCE.registerDistributionForExtension(pyExt);
                    }
                };
                progressThread.addDependency(new String[] { i18nKey });
                progressThread.setIndeterminate(true);
                progressThread.setCancelable(false);
                progressThread.startAndWait();
                // update progress
                progress.get().setCompleted(progressCounter.incrementAndGet());
            } else {
                PythonDistributionHandler.INSTANCE.registerDistributionForExtension(pyExt);
            }
        }
    }

    /**
     * Returns the extensions that loaded without error, in listing order. A missing folder is
     * created (createDirectory makes a single level, so its parent must exist) and yields an empty
     * list. Files.list does not descend into subfolders.
     */
    private static List<PythonExtension> loadExtensionsFromFolder(Path folder) throws IOException {
        ValidationUtilV2.requireNonNull(folder, "folder");
        if (Files.notExists(folder)) {
            Files.createDirectory(folder);
            return Collections.emptyList();
        }
        List<PythonExtension> list = new ArrayList<>();
        try (Stream<Path> extensions = Files.list(folder)) {
            // Each failing file is logged and skipped, so one broken archive does not stop the
            // others; invalid content and other errors only get different messages.
            extensions.filter(p -> p.toString().endsWith(PYTHON_EXTENSION_SUFFIX)).forEach(extPath -> {
                try {
                    list.add(loadExtensionFromFile(extPath));
                } catch (PythonExtensionInvalidException e) {
                    LogService.getRoot().log(Level.SEVERE, e,
                            () -> String.format("File '%s' is not a valid Python extension, skipping.",
                                    extPath.getFileName().toString()));
                } catch (Exception e) {
                    LogService.getRoot().log(Level.SEVERE, e,
                            () -> String.format("Failed to load Python extension from file '%s'",
                                    extPath.getFileName().toString()));
                }
            });
        }
        return list;
    }

    /**
     * Does the actual extension loading from zip
     *
     * @param zipFile
     *            path to the zip file containing the extension
     */
    private static PythonExtension loadExtensionFromZip(Path zipFile) throws IOException, PythonExtensionInvalidException {
        // The archive is opened separately by readJson, readEnvironment and readPipRequirements.
        // The members namespace, name, version, module and environment are required: if one is
        // absent, get returns null and the following getAsString throws a NullPointerException,
        // which reaches the caller as a runtime exception rather than
        // PythonExtensionInvalidException.
        ValidationUtilV2.requireNonNull(zipFile, "zipFile");
        if (!Files.exists(zipFile) || Files.isDirectory(zipFile)) {
            throw new FileNotFoundException(zipFile.toString());
        }
        JsonObject root = readJson(zipFile);
        JsonObject extension = root.getAsJsonObject("extension");
        String namespace = validateNamespace(extension.get("namespace").getAsString());
        String licenseName = getAsStringOrNull(extension, "license");
        String extName = extension.get("name").getAsString();
        // Both optional files are read using the name as written in the JSON, before the
        // blank-name fallback below is applied, so their log messages show the raw name.
        String envDefinitionYml = readEnvironment(zipFile, extName);
        // extra dependencies
        String pipRequirementsTxt = readPipRequirements(zipFile, extName);
        // A blank name falls back to the namespace with its first letter capitalized, e.g.
        // "my_ext" becomes "My_ext".
        if (StringUtils.trimToNull(extName) == null) {
            extName = StringUtils.capitalize(namespace);
        }
        Set<PythonExtensionDependency> dependencies = getExtensionDependencies(
                extension.get("dependencies"));
        PythonExtension pyExt = new PythonExtension(zipFile, Plugin.getPluginByExtensionId("rmx_pel"),
                namespace, licenseName, extName,
                getAndValidateBoolean(extension.get("list_operators_at_root_level"), false),
                getAndValidateVersion(extension.get("version").getAsString()),
                extension.get("module").getAsString(),
                getAndValidateDistribution(extension.get("environment").getAsString()),
                dependencies, envDefinitionYml, pipRequirementsTxt,
                getSerializableDataClasses(root.getAsJsonArray("data_objects")));
        // Operators are parsed from the same JSON root after construction, because the parser
        // receives the new extension.
        pyExt.setPythonOperatorDescriptions(PythonOperatorParser.parseOperators(pyExt, root));
        return pyExt;
    }

    /**
     * Maps each serializable class name to the set of names it is compatible with. numpy.ndarray
     * is always present with an empty set, unless a data_objects entry with that name replaces it.
     * Each entry must have both name and compatible_with.
     */
    private static Map<String, Set<String>> getSerializableDataClasses(JsonArray serializableClassesArray) {
        Map<String, Set<String>> result = new HashMap<>();
        result.put("numpy.ndarray", new HashSet<>()); // nothing special needed for numpy arrays
        if (serializableClassesArray != null) {
            for (int i = 0; i < serializableClassesArray.size(); i++) {
                JsonObject jsonObject = serializableClassesArray.get(i).getAsJsonObject();
                result.put(jsonObject.get("name").getAsString(),
                        getStringSet(jsonObject.get("compatible_with").getAsJsonArray()));
            }
        }
        return result;
    }

    private static Set<PythonExtensionDependency> getExtensionDependencies(JsonElement dependenciesElement) {
        Set<PythonExtensionDependency> dependencies = new HashSet<>();
        // An absent, JSON-null or primitive dependencies value means no dependencies; a JSON
        // object here would make getAsJsonArray throw.
        if (dependenciesElement == null || dependenciesElement.isJsonNull() || dependenciesElement.isJsonPrimitive()) {
            return dependencies;
        }
        for (JsonElement dependencyElement : dependenciesElement.getAsJsonArray()) {
            JsonObject dependencyObject = dependencyElement.getAsJsonObject();
            String namespace = dependencyObject.get("name").getAsString();
            String minVersion = dependencyObject.get("min_version").getAsString();
            // A dependency with an invalid namespace or version is dropped with a warning, and the
            // extension still loads; a dependency missing name or min_version instead throws
            // before this try.
            try {
                dependencies.add(
                        new PythonExtensionDependency(validateNamespace(namespace), getAndValidateVersion(minVersion)));
            } catch (PythonExtensionInvalidException e) {
                LogService.getRoot().log(Level.WARNING,
                        () -> String.format("Skipping invalid extension dependency '%s'", namespace));
            }
        }
        return dependencies;
    }

    private static JsonObject readJson(Path extension) throws IOException, PythonExtensionInvalidException {
        // The entry is built by name instead of looked up; if the archive has no extension.json,
        // getInputStream returns null, readAllBytes throws a NullPointerException, and the catch
        // turns it into PythonExtensionInvalidException, as it does for malformed JSON. I/O
        // errors, including a file that is not a zip, propagate as IOException.
        ZipEntry entry = new ZipEntry("extension.json");
        Gson gson = new Gson();
        try (ZipFile zip = new ZipFile(extension.toFile())) {
            try (InputStream stream = zip.getInputStream(entry)) {
                String json = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
                return gson.fromJson(json, JsonObject.class);
            }
        } catch (RuntimeException e) {
            throw new PythonExtensionInvalidException(e);
        }
    }

    /**
     * env.yml is optional: a missing entry gives null with an INFO log, and an I/O error gives
     * null with a warning, so this method never throws IOException.
     */
    private static String readEnvironment(Path extension, String extName) {
        try (ZipFile zip = new ZipFile(extension.toFile())) {
            ZipEntry entry = zip.getEntry("env.yml");
            if (entry == null) {
                LogService.getRoot().log(Level.INFO,
                        () -> String.format(
                                "Python extension %s has no conda env.yml file. Miniforge env management not possible.", extName));
                return null;
            }
            try (InputStream stream = zip.getInputStream(entry)) {
                return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            LogService.getRoot().log(Level.WARNING, e,
                    () -> String.format(
                            "Cannot read conda env.yml file from Python extension %s. Miniforge env management not possible.",
                            extName));
            return null;
        }
    }

    /**
     * Same contract as readEnvironment for requirements.txt, except that a missing file is logged
     * only at FINE.
     */
    private static String readPipRequirements(Path extension, String extName) {
        try (ZipFile zip = new ZipFile(extension.toFile())) {
            ZipEntry entry = zip.getEntry("requirements.txt");
            if (entry == null) {
                LogService.getRoot().log(Level.FINE,
                        () -> String.format("Python extension %s has no pip requirements.txt file.", extName));
                return null;
            }
            try (InputStream stream = zip.getInputStream(entry)) {
                return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            LogService.getRoot().log(Level.WARNING, e,
                    () -> String.format(
                            "Cannot read pip requirements.txt file from Python extension %s. Pip package installation not possible.",
                            extName));
            return null;
        }
    }

    /**
     * Rejects blank namespaces and any containing ':', e.g. "acme:tools". The value is returned
     * untrimmed, so " x " passes with its spaces.
     */
    private static String validateNamespace(String namespace) throws PythonExtensionInvalidException {
        if (StringUtils.trimToNull(namespace) == null) {
            throw new PythonExtensionInvalidException(
                    String.format("'namespace' field must not be empty, but was %s", namespace));
        }
        if (namespace.contains(":")) {
            throw new PythonExtensionInvalidException(
                    String.format("'namespace' field must not contain ':', but was %s", namespace));
        }
        return namespace;
    }

    private static boolean getAndValidateBoolean(JsonElement element, boolean defaultIfMissing) {
        // Missing, JSON null, arrays, objects and blank strings all yield the default. Otherwise,
        // Gson reads a string primitive with Boolean.parseBoolean, so "yes" or the number 1 gives
        // false and only a JSON true or the string "true" in any case gives true.
        if (element == null || element.isJsonNull() || !element.isJsonPrimitive()
                || StringUtils.trimToNull(element.getAsString()) == null) {
            return defaultIfMissing;
        }
        return element.getAsBoolean();
    }

    /**
     * Blank input is rejected first; the check and the parse both raise
     * PythonExtensionInvalidException, so callers handle a single exception type.
     */
    private static VersionNumber getAndValidateVersion(String version) throws PythonExtensionInvalidException {
        if (StringUtils.trimToNull(version) == null) {
            throw new PythonExtensionInvalidException(
                    String.format("'version' field must not be empty, but was %s", version));
        }
        try {
            return new VersionNumber(version);
        } catch (VersionNumber.VersionNumberException e) {
            throw new PythonExtensionInvalidException(
                    "'version' field must contain a valid version number, e,g. '1.0.0'!", e);
        }
    }

    private static PythonDistribution getAndValidateDistribution(String envString) throws PythonExtensionInvalidException {
        if (StringUtils.trimToNull(envString) == null) {
            throw new PythonExtensionInvalidException(
                    String.format("'envString' field must not be empty, but was %s", envString));
        }
        // String.split drops trailing empty parts, so "dist:" gives one part and a null version,
        // while ":1" gives an empty distribution name with version "1".
        String[] envSplit = envString.split(":");
        if (envSplit.length == 1) {
            // no version specified
            return new PythonDistribution(envSplit[0], null);
        } else if (envSplit.length == 2) {
            // distribution and version specified
            return new PythonDistribution(envSplit[0], envSplit[1]);
        } else {
            // more than one colon: log a warning and use the section after the last colon
            LogService.getRoot().log(Level.WARNING, () -> String
                    .format("'envString' field has unexpectedly more than one colon '%s', ignoring middle section", envString));
            // For "a:b:c" the distribution is "a" and the version is "c"; every middle part is
            // dropped.
            return new PythonDistribution(envSplit[0], envSplit[envSplit.length - 1]);
        }
    }

    /**
     * Used for the optional license: a missing member or JSON null gives null, while an array or
     * object value makes getAsString throw.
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
     * Duplicates collapse and element order is lost; each element must be a primitive that
     * getAsString can read.
     */
    private static Set<String> getStringSet(JsonArray jsonArray) {
        Set<String> result = new HashSet<>();
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.size(); i++) {
                result.add(jsonArray.get(i).getAsString());
            }
        }
        return result;
    }
}
