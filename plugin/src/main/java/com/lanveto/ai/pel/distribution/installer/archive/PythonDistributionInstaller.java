package com.lanveto.ai.pel.distribution.installer.archive;

import com.lanveto.ai.pel.distribution.PythonDistribution;
import com.lanveto.ai.pel.python.exception.PythonDistributionInstallationException;

import java.nio.file.Path;
import java.util.List;

/**
 * Interface for installers of {@link PythonDistribution}s.
 *
 *
 */
public interface PythonDistributionInstaller {

    /**
     * @return the {@link PythonDistribution} that will be installed by this installer
     */
    PythonDistribution getDistribution();

    /**
     * Checks whether this distribution is already installed.
     *
     * @return {@code true} if an installation is present, {@code false} otherwise
     * @throws PythonDistributionInstallationException
     *             in case the distribution was broken and could not be removed
     */
    boolean isDistributionInstalled() throws PythonDistributionInstallationException;

    /**
     * Installs the desired {@link PythonDistribution} if necessary.
     *
     * @throws PythonDistributionInstallationException
     *             in case installation was unsuccessful. (this also has to be logged by the implicating class)
     */
    void installDistribution() throws PythonDistributionInstallationException;

    /**
     * Retrieves the list of Python executable paths in the installed {@link PythonDistribution}
     *
     * @return
     *          a list of absolute Paths, pointing actually to a python binary
     */
    List<Path> getPythonExecutablePaths();
}
