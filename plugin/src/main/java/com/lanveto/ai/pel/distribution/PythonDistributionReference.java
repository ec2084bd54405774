package com.lanveto.ai.pel.distribution;

import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.tools.ValidationUtilV2;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

/**
 * Immutable reference to a registered Python distribution, holding
 * its executable path, Python version, supported capabilities and
 * distribution mode.
 */
public final class PythonDistributionReference {

    /** The referenced {@link PythonDistribution}. */
    private final PythonDistribution pyDist;

    /**
     * The {@link Path} representing the location of the Python
     * executable.
     */
    private final Path executablePath;

    /** The Python version of the distribution. */
    private final VersionNumber pyVersion;
    /**
     * A {@link Set} containing the {@link DistributionCapability}s that
     * the underlying distribution supports.
     */
    private final Set<DistributionCapability> supportedCapabilities;

    /**
     * A {@link PythonDistributionMode} indicating the manner in
     * which the distribution has been installed.
     */
    private final PythonDistributionMode distributionMode;

    /**
     * This constructor is package-private for it to be further
     * invoked solely from within this package.
     *
     * @param pyDist
     *        The underlying, {@link PythonDistribution} reference.
     * @param executablePath
     *        The {@link Path} of the Python executable.
     * @param pyVersion
     *        The {@link VersionNumber} of the distribution.
     * @param supportedCapabilities
     *        The {@link Set} holding information about the supported
     *        {@link DistributionCapability}s of the Python distribution.
     * @param distributionMode
     *        The manner in which the distribution has been installed.
     */
    PythonDistributionReference(PythonDistribution pyDist, Path executablePath, VersionNumber pyVersion, Set<DistributionCapability> supportedCapabilities, PythonDistributionMode distributionMode) {
        // Every field is required to be non-null at construction, so the getters never return
        // null.
        this.pyDist = ValidationUtilV2.requireNonNull(pyDist, "pyDist");
        this.executablePath = ValidationUtilV2.requireNonNull(executablePath, "executablePath");
        this.pyVersion = ValidationUtilV2.requireNonNull(pyVersion, "pyVersion");
        // Collections.unmodifiableSet wraps the given set rather than copying it. The creator must
        // not modify that set afterwards, because changes would show through and alter equals and
        // hashCode.
        this.supportedCapabilities = Collections.unmodifiableSet(ValidationUtilV2.requireNonNull(supportedCapabilities, "supportedCapabilities"));
        this.distributionMode = ValidationUtilV2.requireNonNull(distributionMode, "distributionMode");
    }

    /**
     * Method to request the underlying {@link PythonDistribution}
     * represented by the current object.
     *
     * @return The {@link PythonDistribution} of this object.
     */
    public PythonDistribution getDist() {
        return pyDist;
    }

    /**
     * Method for requesting the Python version of the underlying
     * Python distribution held by this reference.
     *
     * @return A {@link VersionNumber} holding the version of Python
     * used by the underlying {@link PythonDistribution}.
     */
    public VersionNumber getPythonVersion() {
        return pyVersion;
    }

    /**
     * Method used to return the {@link DistributionCapability}s associated
     * with the underlying {@link PythonDistribution} in this
     * {@link PythonDistributionReference}. The {@link Set} is
     * immutable.
     *
     * @return A {@link Set} with the supported capabilities for
     * the underlying {@link PythonDistribution}.
     */
    public Set<DistributionCapability> getSupportedCapabilities() {
        // Callers receive the read-only view. Attempts to modify it throw
        // UnsupportedOperationException.
        return supportedCapabilities;
    }

    /**
     * Method that returns the {@link PythonDistributionMode}
     * associated with the underlying {@link PythonDistribution}.
     *
     * @return The {@link PythonDistributionMode} for this {@link PythonDistribution}.
     */
    public PythonDistributionMode getDistributionMode() {
        return distributionMode;
    }

    /**
     * Method used to return the {@link Path} to the Python executable.
     *
     * @return The {@link Path} of the Python executable for this {@link PythonDistribution}.
     */
    public Path getExecutablePath() {
        return executablePath;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The class is final, so the getClass comparison behaves the same as an instanceof check.
        if (o == null || getClass() != o.getClass()) return false;
        PythonDistributionReference that = (PythonDistributionReference) o;
        // All five fields take part in equality. Two references to the same distribution with
        // different paths, versions, capabilities or modes are unequal.
        return Objects.equals(pyDist, that.pyDist)
                && Objects.equals(executablePath, that.executablePath)
                && Objects.equals(pyVersion, that.pyVersion)
                && Objects.equals(supportedCapabilities, that.supportedCapabilities)
                && Objects.equals(distributionMode, that.distributionMode);
    }

    @Override
    public int hashCode() {
        // The hash uses the same fields as equals. Set hashes depend only on elements, so
        // capability order has no effect.
        return Objects.hash(pyDist, executablePath, pyVersion, supportedCapabilities, distributionMode);
    }

    @Override
    public String toString() {
        // The output includes the executable path and all capabilities, which is useful when
        // logging which registration is in use.
        return "PythonDistributionReference{" +
                "pyDist=" + pyDist +
                ", executablePath=" + executablePath +
                ", pyVersion=" + pyVersion +
                ", supportedCapabilities=" + supportedCapabilities +
                ", distributionMode=" + distributionMode +
                '}';
    }
}
