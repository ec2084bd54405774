package com.lanveto.ai.pel.distribution;

import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.tools.ValidationUtilV2;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;

/**
 * Describes a reference to an installed {@link PythonDistribution} available within the
 * {@link com.lanveto.ai.pel.distribution.PythonDistributionHandler}.
 */
public final class PythonDistributionReference {

    private final PythonDistribution pyDist;
    private final Path executablePath;
    private final VersionNumber pyVersion;
    private final Set<DistributionCapability> supportedCapabilities;

    private final PythonDistributionMode distributionMode;

    /**
     * All arguments must be non-null. The capabilities set is wrapped in an unmodifiable view, not
     * copied.
     */
    PythonDistributionReference(final PythonDistribution pyDist, final Path executablePath, final VersionNumber pyVersion, final Set<DistributionCapability> supportedCapabilities, final PythonDistributionMode distributionMode) {
        this.pyDist = ValidationUtilV2.requireNonNull(pyDist, "pyDist");
        this.executablePath = ValidationUtilV2.requireNonNull(executablePath, "executablePath");
        this.pyVersion = ValidationUtilV2.requireNonNull(pyVersion, "pyVersion");
        this.supportedCapabilities = Collections.unmodifiableSet(ValidationUtilV2.requireNonNull(supportedCapabilities, "supportedCapabilities"));
        this.distributionMode = ValidationUtilV2.requireNonNull(distributionMode, "distributionMode");
    }

    /**
     * The Python distribution as described by this reference.
     *
     * @return the Python distribution
     */
    public PythonDistribution getDist() {
        return pyDist;
    }

    /**
     * The python version of the described Python installation.
     *
     * @return the Python distribution version
     */
    public VersionNumber getPythonVersion() {
        return pyVersion;
    }

    /**
     * The supported use cases for this distribution. See {@link DistributionCapability} for more details.
     *
     * @return an unmodifiable set of {@link DistributionCapability distribution capabilities}. Never {@code null}.
     */
    public Set<DistributionCapability> getSupportedCapabilities() {
        return supportedCapabilities;
    }

    /**
     * The installation mode for this distribution. See {@link PythonDistributionMode pyDist modes..}
     * @return the pyDist mode
     */
    public PythonDistributionMode getDistributionMode() {
        return distributionMode;
    }

    /**
     * The Path of the executable for this distribution.
     */
    public Path getExecutablePath() {
        return executablePath;
    }

    /**
     * All five fields take part, so two references to the same distribution with different
     * executables or modes are not equal.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final PythonDistributionReference that = (PythonDistributionReference) o;
        return Objects.equals(pyDist, that.pyDist) && Objects.equals(executablePath, that.executablePath) && Objects.equals(pyVersion, that.pyVersion) && Objects.equals(supportedCapabilities, that.supportedCapabilities) && Objects.equals(distributionMode, that.distributionMode);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, keeping hash codes consistent with equality.
        return Objects.hash(pyDist, executablePath, pyVersion, supportedCapabilities, distributionMode);
    }

    @Override
    public String toString() {
        return "PythonDistributionReference{" +
                "distributionMode=" + distributionMode +
                ", pyDist=" + pyDist +
                ", executablePath=" + executablePath +
                ", pyVersion=" + pyVersion +
                ", supportedCapabilities=" + supportedCapabilities +
                '}';
    }
}
