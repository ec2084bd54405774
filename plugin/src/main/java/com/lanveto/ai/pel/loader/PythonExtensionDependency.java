/*
 * Describes a dependency of a Python extension on another extension, identified by namespace and a
 * minimum version. Equality considers the namespace alone.
 */
package com.lanveto.ai.pel.loader;

import static com.solrevex.tools.ValidationUtilV2.requireNonNull;

import com.solrevex.gui.tools.VersionNumber;

import java.util.Objects;

/**
 * Utility class to model dependencies between Python extensions
 */
public class PythonExtensionDependency {

	private final String namespace;
	private final VersionNumber minVersion;

	public PythonExtensionDependency(final String namespace, final VersionNumber minVersion) {
		// Adds the same "py_" prefix that PythonExtension puts on its namespace, so registry
		// lookups by this namespace match. For example, "pandas" becomes "py_pandas".
		this.namespace = "py_" + requireNonNull(namespace, "namespace");
		this.minVersion = requireNonNull(minVersion, "minVersion");
	}

	/**
	 * @return namespace
	 */
	public String getNamespace() {
		return this.namespace;
	}

	/**
	 * @return minimum version
	 */
	public VersionNumber getMinVersion() {
		return this.minVersion;
	}

	@Override
	public String toString() {
		return "PythonExtensionDependency{" + "namespace='" + namespace + '\'' + ", minVersion=" + minVersion + '}';
	}

		/**
		 * minVersion is ignored, so a set holds at most one dependency per namespace.
		 */
		@Override
		public boolean equals(final Object o) {
				if (this == o) {
						return true;
				}
				if (o == null || getClass() != o.getClass()) {
						return false;
				}
				PythonExtensionDependency that = (PythonExtensionDependency) o;
				return Objects.equals(namespace, that.namespace);
		}

		@Override
		public int hashCode() {
				return Objects.hashCode(namespace);
		}

}
