package com.lanveto.ai.pel.loader;

import static com.solrevex.tools.ValidationUtilV2.requireNonEmptyString;
import static com.solrevex.tools.ValidationUtilV2.requireNonNull;

import com.lanveto.ai.pel.distribution.PythonDistribution;
import com.solrevex.gui.tools.VersionNumber;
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

/**
 * Defines a python ext that has been installed.
 * <p>
 * NOTE: Contrary to the general contract for collections, the collection of {@link #getMissingDependencies()} is modifiable,
 * and the {@link #equals(Object)} method is based on a number of properties that might be mutated.
 * If an extension is already in a collection, it has to be removed and added again for the {@link #equals(Object)} to be consistent
 * with the container.
 */
public class PythonExtension {

	private final Path source;
	private final Plugin provider;
	private final String licenseName;
	private final String namespace;
	private final VersionNumber version;
	private final String name;
	private final boolean listOperatorsAtRootLevel;
	private final String module;
	private final PythonDistribution pythonDist;
	private final Set<PythonExtensionDependency> dependencies;
	private final Set<PythonExtensionDependency> missingDependencies;
	private final String envDefinitionYml;
	private final String pipRequirementsTxt;
	private List<PythonOperatorDescription> pythonOperatorDescriptions;
	private volatile ExtensionState currentState;
	private final Map<String, Set<String>> serializableDataClasses;


	PythonExtension(final Path source, final Plugin provider, final String namespace, final String licenseName, final String name,
					final boolean listOperatorsAtRootLevel,
					final VersionNumber version, final String module, final PythonDistribution pythonDist,
					final Set<PythonExtensionDependency> dependencies, final String envDefinitionYml, final String pipRequirementsTxt,
					final Map<String, Set<String>> serializableDataClasses) {
		this.source = requireNonNull(source, "source");
		this.provider = requireNonNull(provider, "provider");
		// Stored with the "py_" prefix, so "foo" becomes "py_foo". This matches the prefix
		// PythonExtensionDependency adds, so registry lookups by dependency namespace find this
		// extension.
		this.namespace = "py_" + requireNonEmptyString(namespace, "namespace");
		// May be null; the license column then shows "-" and no button.
		this.licenseName = licenseName;
		this.name = requireNonEmptyString(name, "name");
		this.listOperatorsAtRootLevel = listOperatorsAtRootLevel;
		this.version = requireNonNull(version, "version");
		this.module = requireNonEmptyString(module, "module");
		this.pythonDist = requireNonNull(pythonDist, "pythonDist");
		// A null dependency set becomes an immutable empty set. It is only read after this point.
		this.dependencies = dependencies != null ? dependencies : Collections.emptySet();
		// Not part of equals or hashCode, so changing it does not move the extension within hashed
		// collections.
		this.missingDependencies = new HashSet<>();
		this.envDefinitionYml = envDefinitionYml;
		this.pipRequirementsTxt = pipRequirementsTxt;
		this.currentState = ExtensionState.UNREGISTERED;
		// Stored as given without a null check, but getSerializableDataClasses passes it to
		// putAll, so it must be non-null by then.
		this.serializableDataClasses = serializableDataClasses;
	}

	/**
	 * Returns the path to the python ext
	 *
	 * @return path to python ext
	 */
	public Path getSource() {
		return this.source;
	}

	/**
	 * Returns a set of paths including all of the python extension's dependencies, transitively, including its own path.
	 *
	 * @return set of transitively and direct dependent paths including the path of the extension.
	 */
	public Set<Path> getTransitiveSources() {
		return addTransitiveSources(new HashSet<>());
	}

	/**
	 * Returns the serializable data classes of this python ext and, transitively, of its dependencies
	 *
	 * @return map of serializable data classes
	 */
	public Map<String, Set<String>> getSerializableDataClasses() {
		return addTransitiveSerializableDataClasses(new HashMap<>());
	}

	/**
	 * Returns the module key for the python ext
	 * 
	 * @return module key without namespace
	 */
	public String getModule() {
		return this.module;
	}

	/**
	 * Returns the plugin that provided this python ext
	 * 
	 * @see #getNamespace()
	 * @return plugin that provided this python ext
	 */
	public Plugin getProvider() {
		return this.provider;
	}

	/**
	 * Returns the namespace of this python ext
	 * 
	 * @return python ext namespace
	 */
	public String getNamespace() {
		return namespace;
	}

	/**
	 * Returns the name of the license under which this python ext is distributed
	 * 
	 * @return name of python ext license
	 */
	public String getLicenseName() {
		return this.licenseName;
	}

	/**
	 * Returns the version number
	 *
	 * @return version number
	 */
	public VersionNumber getVersion() {
		return this.version;
	}

	/**
	 * Returns the display name
	 *
	 * @return name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Returns if the operators will be listed at root level.
	 *
	 * @return if listed on root level
	 */
	public boolean isListingOperatorsAtRootLevel() {
		return this.listOperatorsAtRootLevel;
	}

	/**
	 * Returns the dependencies defined by the python extension
	 *
	 * @return dependencies
	 */
	public Set<PythonExtensionDependency> getDependencies() {
		// Returns a copy; changing it does not affect this extension.
		return new HashSet<>(this.dependencies);
	}

	/**
	 * @return Returns the modifiable Set of missing dependencies
	 */
	public Set<PythonExtensionDependency> getMissingDependencies() {
		return this.missingDependencies;
	}

	/**
	 * Sets the missing dependencies of this python ext
	 *
	 * @param missingDependencies the missing dependencies, never {@code null}
	 */
	public void setMissingDependencies(Set<PythonExtensionDependency> missingDependencies) {
		// Checked before clearing, so a null argument leaves the current set untouched.
		final Set<PythonExtensionDependency> newMissingDeps = requireNonNull(missingDependencies, "missingDependencies");
		this.missingDependencies.clear();
		this.missingDependencies.addAll(newMissingDeps);
	}

	/**
	 * Returns the environment definition script
	 *
	 * @return environment definition script
	 */
	public String getEnvDefinitionYml() {
		return this.envDefinitionYml;
	}

	/**
	 * Returns the list of python requirements
	 * 
	 * @return python requirements
	 */
	public String getPipRequirementsTxt() {
		return pipRequirementsTxt;
	}

	/**
	 * Returns the python distribution expected in this environment
	 *
	 * @return required python distribution
	 */
	public PythonDistribution getPythonDist() {
		return pythonDist;
	}

	/**
	 * Returns the descriptions of the python operators contributed by this python extension
	 *
	 * @return operator descriptions
	 */
	public List<PythonOperatorDescription> getPythonOperatorDescriptions() {
		// Read-only view; empty until the descriptions have been set.
		return pythonOperatorDescriptions != null ? Collections.unmodifiableList(pythonOperatorDescriptions) : Collections.emptyList();
	}

	/**
	 * Sets the descriptions of the python operators contributed by this extension.
	 *
	 * @param pythonOperatorDescriptions the descriptions to set, never {@code null}
	 */
	public void setPythonOperatorDescriptions(List<PythonOperatorDescription> pythonOperatorDescriptions) {
		this.pythonOperatorDescriptions = requireNonNull(pythonOperatorDescriptions, "pythonOperatorDescriptions");
	}

	/**
	 * Returns the current state of the extension.
	 *
	 * @return current state
	 */
	public ExtensionState getCurrentState() {
		return currentState;
	}

	/**
	 * Includes mutable fields (currentState, operator descriptions), so the result can change
	 * after setState. Missing dependencies, provider, requirements and data classes are not
	 * compared.
	 */
	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		PythonExtension that = (PythonExtension) o;
		return Objects.equals(source, that.source) &&
				Objects.equals(module, that.module) &&
				Objects.equals(namespace, that.namespace) &&
				Objects.equals(name, that.name) &&
				Objects.equals(listOperatorsAtRootLevel, that.listOperatorsAtRootLevel) &&
				Objects.equals(version, that.version) &&
				Objects.equals(pythonDist, that.pythonDist) &&
				Objects.equals(pythonOperatorDescriptions, that.pythonOperatorDescriptions) &&
				Objects.equals(currentState, that.currentState) &&
				Objects.equals(envDefinitionYml, that.envDefinitionYml) &&
				Objects.equals(dependencies, that.dependencies) &&
				Objects.equals(licenseName, that.licenseName);
	}

	@Override
	public int hashCode() {
		// Hashes a subset of the fields equals compares, so equal objects still get equal hashes.
		return Objects.hash(source, module, namespace, licenseName, name, version, pythonDist, pythonOperatorDescriptions,
				currentState, envDefinitionYml, dependencies);
	}

	@Override
	public String toString() {
		return "PythonExtension{" + "name='" + name + '\'' + ", version=" + version + ", pythonDist=" + pythonDist
				+ ", currentState=" + currentState + ", namespace='" + namespace + '\'' + ", licenseName=" + licenseName
				+ ", dependencies=" + getDependencies() + ", missingDependencies=" + getMissingDependencies() + '}';
	}

	/**
	 * Package-private so that only loader code changes the state. It changes equals and hashCode,
	 * so the object must be re-added to any hashed collection that holds it.
	 */
	void setState(ExtensionState newState) {
		this.currentState = requireNonNull(newState, "newState");
	}

	/**
	 * Depth-first: sources of dependencies are added before this one. Namespaces with no
	 * registered extension are skipped, and the shared Set keeps each path only once.
	 */
	private Set<Path> addTransitiveSources(Set<Path> transitiveSources) {
		this.dependencies.stream().map(PythonExtensionDependency::getNamespace)
				.map(PythonExtensionRegistry.INSTANCE::getExtensionForNamespace)
				.filter(Objects::nonNull)
				.forEach(extension -> extension.addTransitiveSources(transitiveSources));
		transitiveSources.add(this.source);
		return transitiveSources;
	}

	/**
	 * Dependencies are merged first and this extension's map last. On a key clash, this
	 * extension's set replaces the dependency's set rather than being merged with it.
	 */
	private Map<String, Set<String>> addTransitiveSerializableDataClasses(Map<String, Set<String>> resultContainer) {
		this.dependencies.stream().map(PythonExtensionDependency::getNamespace)
				.map(PythonExtensionRegistry.INSTANCE::getExtensionForNamespace)
				.filter(Objects::nonNull)
				.forEach(extension -> extension.addTransitiveSerializableDataClasses(resultContainer));
		resultContainer.putAll(this.serializableDataClasses);
		return resultContainer;
	}

	/**
	 * Utility method that transforms a set of {@link PythonExtensionDependency} into a human-readable string.
	 *
	 * @param dependencies the dependencies to transform
	 * @return a comma-separated list iff any dependency, otherwise "-"
	 */
	public static String getDependenciesAsString(final Set<PythonExtensionDependency> dependencies) {
		// Each entry looks like "Name [version]". If the namespace is not registered, the prefixed
		// namespace is shown instead, such as "py_foo [1.0]". An empty set gives "-".
		final StringJoiner depJoiner = new StringJoiner(", ");
		dependencies.forEach(dep -> {
			final String v = dep.getMinVersion().getShortLongVersion();
			Optional.ofNullable(PythonExtensionRegistry.INSTANCE.getExtensionForNamespace(dep.getNamespace()))
					.ifPresentOrElse(depExt -> depJoiner.add(String.format("%s [%s]", depExt.getName(), v)),
							() -> depJoiner.add(String.format("%s [%s]", dep.getNamespace(), v)));
		});
		return !depJoiner.toString().isEmpty() ? depJoiner.toString() : "-";
	}

}
