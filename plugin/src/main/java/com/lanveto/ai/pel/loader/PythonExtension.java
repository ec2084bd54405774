package com.lanveto.ai.pel.loader;

import com.lanveto.ai.pel.distribution.PythonDistribution;
import com.lanveto.ai.pel.python.settings.PythonSDKSettings;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.tools.LogService;
import com.solrevex.tools.SecurityTools;
import com.solrevex.tools.ValidationUtilV2;
import com.solrevex.tools.plugin.Plugin;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;

/** Represents a Python extension. */
public class PythonExtension {

  /** Prefix for all Python extension namespace keys in solrevex plugin.xml files */
  static final String EXT_PREFIX = "py_";
  private final boolean signedAndUnmanipulated;

  /** Path to the zip with the extension contents */
  private final Path source;
  private final Plugin provider;
  private final String licenseName;
  private final String namespace;
  private final VersionNumber version;
  private final String vendor;
  private final String name;
  private final boolean listOperatorsAtRootLevel;
  private final String module;
  private final PythonDistribution pythonDist;
  private final Set<PythonExtensionDependency> dependencies;
  private final Set<PythonExtensionDependency> missingDependencies;
  private final String envDefinitionYml;
  private final String pipRequirementsTxt;

  /** {@code null} until the operator descriptions have been set. */
  private List<PythonOperatorDescription> pythonOperatorDescriptions;

  /**
   * Volatile so a state change made through setState is seen by other threads reading
   * getCurrentState.
   */
  private volatile ExtensionState currentState;

  private final Map<String, Set<String>> serializableDataClasses;

  PythonExtension(
      boolean signedAndUnmanipulated,
      Path source,
      Plugin provider,
      String namespace,
      String licenseName,
      String name,
      boolean listOperatorsAtRootLevel,
      VersionNumber version,
      String vendor,
      String module,
      final PythonDistribution pythonDist,
      Set<PythonExtensionDependency> dependencies,
      String envDefinitionYml,
      String pipRequirementsTxt,
      Map<String, Set<String>> serializableDataClasses) {

    // Checks the internal permission before any argument is validated or stored.
    SecurityTools.requireInternalPermission();

    this.signedAndUnmanipulated = signedAndUnmanipulated;
    // On the cloud only the file name of the given source is kept and placed under a fixed
    // directory, so "/tmp/x/ext.zip" becomes "/custom-extensions/python-extensions/ext.zip".
    if (PythonSDKSettings.isOnCloud()) {
      Path validatedSource =
          ValidationUtilV2.requireNonNull(
              source, "source"); // we still want the IAE on invalid source
      String filename = validatedSource.getFileName().toString();
      this.source = Path.of("/custom-extensions/python-extensions").resolve(filename);
    } else {
      this.source = ValidationUtilV2.requireNonNull(source, "source");
    }

    this.provider = ValidationUtilV2.requireNonNull(provider, "provider");

    // Prefixes the namespace with "py_" unless it already starts with it, so "foo" becomes
    // "py_foo" and "py_foo" stays as is. The prefix check runs before the non-empty check.
    this.namespace =
        "%s%s"
            .formatted(
                !namespace.startsWith(EXT_PREFIX) ? EXT_PREFIX : "",
                ValidationUtilV2.requireNonEmptyString(namespace, "namespace"));

    this.licenseName = licenseName;

    this.name = ValidationUtilV2.requireNonEmptyString(name, "name");

    // Unsigned or manipulated extensions may not list operators at root level. The flag is forced
    // to false with a warning, so the getter returns the value actually applied.
    if (listOperatorsAtRootLevel && !signedAndUnmanipulated) {
      LogService.getRoot()
          .log(
              Level.WARNING,
              "Python extension '%s' tried to list operators at root level, forbidden for unsigned extensions!"
                  .formatted(name));
      listOperatorsAtRootLevel = false;
    }
    this.listOperatorsAtRootLevel = listOperatorsAtRootLevel;

    this.version = ValidationUtilV2.requireNonNull(version, "version");

    // Blank vendors are stored as null, and surrounding whitespace is trimmed, e.g. " ACME "
    // becomes "ACME".
    this.vendor = StringUtils.trimToNull(vendor);

    this.module = ValidationUtilV2.requireNonEmptyString(module, "module");

    this.pythonDist = ValidationUtilV2.requireNonNull(pythonDist, "pythonDist");

    // A null dependency set becomes an empty set. The field is never null.
    this.dependencies = dependencies != null ? dependencies : Collections.emptySet();
    // Kept as one mutable set that setMissingDependencies refills in place. Getters hand out
    // copies.
    this.missingDependencies = new HashSet<>();

    this.envDefinitionYml = envDefinitionYml;

    this.pipRequirementsTxt = pipRequirementsTxt;

    this.currentState = ExtensionState.UNREGISTERED;

    this.serializableDataClasses = serializableDataClasses;
  }

  /**
   * @return if the Python extension has been signed by Altair
   */
  public boolean isSignedAndUnmanipulated() {
    return signedAndUnmanipulated;
  }

  /** @return the path where the source zip of the extension resides */
  public Path getSource() {
    return source;
  }

  /**
   * @return the source zip paths of this extension and of all its transitive {@link
   *     PythonExtensionDependency dependencies}
   */
  public Set<Path> getTransitiveSources() {
    // Starts from a new set on every call, so callers never share the result.
    return addTransitiveSources(new HashSet<>());
  }

  /**
   * @return the serializable data classes of this extension and of all its transitive
   *     dependencies
   */
  public Map<String, Set<String>> getSerializableDataClasses() {
    // Starts from a new map on every call, so callers never share the result.
    return addTransitiveSerializableDataClasses(new HashMap<>());
  }

  /**
   * @return the module under which this Python extension is known in the Python environment.
   */
  public String getModule() {
    return module;
  }

  /**
   * @return the {@link Plugin} providing the plugin.xml file
   */
  public Plugin getProvider() {
    return provider;
  }

  /**
   * @return the namespace of the plugin.xml file
   */
  public String getNamespace() {
    return namespace;
  }

  /**
   * @return the name of the license
   */
  public String getLicenseName() {
    return licenseName;
  }

  /**
   * @return the version of the extension
   */
  public VersionNumber getVersion() {
    return version;
  }

  /**
   * @return the vendor of the extension as defined in the vendor field
   */
  public String getVendor() {
    return vendor;
  }

  /**
   * @return the name of the extension as defined in the name field
   */
  public String getName() {
    return name;
  }

  /**
   * @return if the Python extension has set to list it operators at root level
   */
  public boolean isListingOperatorsAtRootLevel() {
    return listOperatorsAtRootLevel;
  }

  /**
   * @return a copy of the set of the dependencies needed for this {@linkplain PythonExtension}.
   */
  public Set<PythonExtensionDependency> getDependencies() {
    return new HashSet<>(dependencies);
  }

  /**
   * @return a copy of the set of unmet dependencies
   */
  public Set<PythonExtensionDependency> getMissingDependencies() {
    return new HashSet<>(missingDependencies);
  }

  /**
   * Set the missing dependencies for a Python extension to match the given dependency set.
   *
   * @param missingDependencies the new missing dependencies
   * @throws IllegalArgumentException if the missingDependencies are {@code null}
   */
  public void setMissingDependencies(Set<PythonExtensionDependency> missingDependencies) {
    Set<PythonExtensionDependency> newMissingDeps =
        ValidationUtilV2.requireNonNull(missingDependencies, "missingDependencies");

    // Clears before adding, so the result matches the given set exactly rather than merging with
    // earlier values.
    this.missingDependencies.clear();
    this.missingDependencies.addAll(newMissingDeps);
  }

  /**
   * @return the advanced YAML used to define the conda runtime for this extension
   */
  public String getEnvDefinitionYml() {
    return envDefinitionYml;
  }

  /**
   * @return the PIP based runtime requirements for this extension
   */
  public String getPipRequirementsTxt() {
    return pipRequirementsTxt;
  }

  /**
   * @return the python distribution used for this extension.
   */
  public PythonDistribution getPythonDist() {
    return pythonDist;
  }

  /**
   * @return an immutable view of the current operator list of the Python extension
   */
  public List<PythonOperatorDescription> getPythonOperatorDescriptions() {
    // Returns an empty list while no descriptions have been set, since the setter never accepts
    // null.
    return pythonOperatorDescriptions != null
        ? Collections.unmodifiableList(pythonOperatorDescriptions)
        : Collections.emptyList();
  }

  /**
   * Sets the operator descriptions of this Python extension.
   *
   * @param pythonOperatorDescriptions the operators
   * @throws IllegalArgumentException if the pythonOperatorDescriptions are {@code null}
   */
  public void setPythonOperatorDescriptions(
      List<PythonOperatorDescription> pythonOperatorDescriptions) {
    this.pythonOperatorDescriptions =
        ValidationUtilV2.requireNonNull(pythonOperatorDescriptions, "pythonOperatorDescriptions");
  }

  /**
   * @return the {@linkplain ExtensionState} state of this Python extension stored in this object
   */
  public ExtensionState getCurrentState() {
    return currentState;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    PythonExtension that = (PythonExtension) o;
    // Equality includes the current state and the operator list, both of which can change after
    // construction. Missing dependencies, pip requirements and serializable data classes are left
    // out.
    return Objects.equals(source, that.source)
        && Objects.equals(module, that.module)
        && Objects.equals(namespace, that.namespace)
        && Objects.equals(name, that.name)
        && Objects.equals(listOperatorsAtRootLevel, that.listOperatorsAtRootLevel)
        && Objects.equals(signedAndUnmanipulated, that.signedAndUnmanipulated)
        && Objects.equals(version, that.version)
        && Objects.equals(vendor, that.vendor)
        && Objects.equals(pythonDist, that.pythonDist)
        && Objects.equals(pythonOperatorDescriptions, that.pythonOperatorDescriptions)
        && Objects.equals(currentState, that.currentState)
        && Objects.equals(envDefinitionYml, that.envDefinitionYml)
        && Objects.equals(dependencies, that.dependencies)
        && Objects.equals(licenseName, that.licenseName);
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals except the root-level flag, so equal objects still get equal
    // hashes. The hash changes with setState and setPythonOperatorDescriptions.
    return Objects.hash(
        source,
        module,
        namespace,
        licenseName,
        name,
        signedAndUnmanipulated,
        version,
        vendor,
        pythonDist,
        pythonOperatorDescriptions,
        currentState,
        envDefinitionYml,
        dependencies);
  }

  @Override
  public String toString() {
    return "PythonExtension{"
        + "name='"
        + name
        + '\''
        + ", signedAndUnmanipulated="
        + signedAndUnmanipulated
        + ", version="
        + version
        + ", vendor="
        + vendor
        + ", pythonDist="
        + pythonDist
        + ", currentState="
        + currentState
        + ", namespace='"
        + namespace
        + '\''
        + ", licenseName="
        + licenseName
        + ", dependencies="
        + getDependencies()
        + ", missingDependencies="
        + getMissingDependencies()
        + '}';
  }

  /**
   * Rejects null, so the state is never null after construction.
   */
  void setState(ExtensionState newState) {
    this.currentState = ValidationUtilV2.requireNonNull(newState, "newState");
  }

  /**
   * Walks dependencies depth-first, adding their sources before this extension's own. Namespaces
   * with no registered extension are skipped. The shared set keeps a dependency reached by two
   * paths only once.
   */
  private Set<Path> addTransitiveSources(Set<Path> transitiveSources) {
    dependencies.stream()
        .map(PythonExtensionDependency::getNamespace)
        .map(PythonExtensionRegistry.INSTANCE::getExtensionForNamespace)
        .filter(Objects::nonNull)
        // Add the sources of the dependencies first
        .forEach(extension -> extension.addTransitiveSources(transitiveSources));
    transitiveSources.add(source);

    // Returns the set for possible chain operations
    return transitiveSources;
  }

  private Map<String, Set<String>> addTransitiveSerializableDataClasses(
      Map<String, Set<String>> resultContainer) {
    dependencies.stream()
        .map(PythonExtensionDependency::getNamespace)
        .map(PythonExtensionRegistry.INSTANCE::getExtensionForNamespace)
        .filter(Objects::nonNull)
        .forEach(extension -> extension.addTransitiveSerializableDataClasses(resultContainer));

    // Added after the dependencies, so for a key present in both, this extension's own set of
    // classes replaces the dependency's.
    resultContainer.putAll(serializableDataClasses);

    // Returns the map for possible chain operations
    return resultContainer;
  }

  /**
   * Formats each dependency as "name [version]", using the registered extension's name when the
   * namespace is known and the namespace otherwise. Entries are joined with ", ".
   */
  public static String getDependenciesAsString(Set<PythonExtensionDependency> dependencies) {
    StringJoiner depJoiner = new StringJoiner(", ");

    dependencies.forEach(
        dep -> {
          String v = dep.getMinVersion().getShortLongVersion();
          // if the namespace maps to an extension name, show the name
          Optional.ofNullable(
                  PythonExtensionRegistry.INSTANCE.getExtensionForNamespace(dep.getNamespace()))
              .ifPresentOrElse(
                  depExt -> depJoiner.add(String.format("%s [%s]", depExt.getName(), v)),
                  // else show the namespace
                  () -> depJoiner.add(String.format("%s [%s]", dep.getNamespace(), v)));
        });

    // An empty dependency set yields "-" instead of an empty string.
    return !depJoiner.toString().isEmpty() ? depJoiner.toString() : "-";
  }
}
