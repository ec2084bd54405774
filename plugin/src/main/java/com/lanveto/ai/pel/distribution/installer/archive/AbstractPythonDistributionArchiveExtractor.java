/*
 * Installs an archive-based Python distribution by extracting its archive into a fixed directory.
 * It later recognizes the distribution as installed by checking that directory against file hashes
 * supplied by a subclass. isDistributionInstalled and installDistribution share only the
 * distribution and directory fields set at construction.
 */
package com.lanveto.ai.pel.distribution.installer.archive;

import com.lanveto.ai.pel.distribution.PythonDistribution;
import com.lanveto.ai.pel.python.exception.PythonDistributionInstallationException;
import com.lanveto.ai.pel.python.util.PythonDistributionTools;
import com.lanveto.ai.pel.util.FileTools;
import com.solrevex.tools.FileUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Abstract base archive extractor for archive based distributions
 */
public abstract class AbstractPythonDistributionArchiveExtractor implements PythonDistributionInstaller {

    private final PythonDistribution dist;
    private final Path installationDirectory;

    protected AbstractPythonDistributionArchiveExtractor(final PythonDistribution dist, final Path installationDirectory) {
        this.dist = dist;
        this.installationDirectory = installationDirectory;
    }

    @Override
    public PythonDistribution getDistribution() {
        return dist;
    }

    @Override
    public boolean isDistributionInstalled() throws PythonDistributionInstallationException {
        // Not installed if the installation directory does either not exist or is empty
        try {
            // An absent, non-directory or empty target counts as not installed without verifying
            // any hashes; an IO error here is reported as a failed folder check.
            if (!Files.isDirectory(installationDirectory) || FileUtils.isDirectoryEmpty(installationDirectory)) {
                return false;
            }
        } catch (IOException e) {
            throw new PythonDistributionInstallationException("Failed to check Python distribution installation target folder", dist, e);
        }

        try {
            // Only a populated directory reaches verification, and the result depends on the
            // subclass's getHashesToCheck map.
            return PythonDistributionTools.verifyDistributionArchiveContents(dist, installationDirectory, getHashesToCheck());
        } catch (IOException e) {
            throw new PythonDistributionInstallationException("Failed to unpack Python distribution", dist, e);
        }
    }

    /**
     * Synchronized on this instance, so concurrent installs through the same extractor run one
     * after another. The directory is prepared before extraction, and a failure in either step is
     * wrapped with its own message.
     */
    @Override
    public synchronized void installDistribution() throws PythonDistributionInstallationException {
        try {
            FileTools.ensureEmptyDirectoryExists(installationDirectory);
        } catch (IOException e) {
            throw new PythonDistributionInstallationException("Failed to prepare Python distribution installation folder", dist, e);
        }

        try {
            PythonDistributionTools.extractDistributionArchive(dist, installationDirectory);
        } catch (IOException e) {
            throw new PythonDistributionInstallationException("Failed to unpack Python distribution", dist, e);
        }
    }

    protected Path getInstallationDirectory() {
        return installationDirectory;
    }

    /**
     * Supplies the map handed unchanged to verifyDistributionArchiveContents.
     */
    protected abstract Map<String, String> getHashesToCheck();
}
