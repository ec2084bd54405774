/*
 * Installs a Miniforge environment offline from a local installer archive. installDistribution
 * empties a temp directory named after the distribution and unpacks the archive into it. It then
 * removes any known environment of the same name and creates an empty one. Next it checks that the
 * archive's "conda" folder can serve as a local channel, installs conda packages from the
 * platform's requirements list, and adds pip packages from the "pip" folder when a pip
 * requirements file is present. After any failure other than an IOException the partly built
 * environment is removed, and the unpacked directory is deleted in every case.
 */
package com.lanveto.ai.pel.distribution.installer.archive;

import com.lanveto.ai.pel.distribution.PythonDistribution;
import com.lanveto.ai.pel.miniforge.MiniforgeHandler;
import com.lanveto.ai.pel.python.exception.PythonDistributionInstallationException;
import com.lanveto.ai.pel.python.util.PythonDistributionTools;
import com.lanveto.ai.pel.util.FileTools;
import com.lanveto.ai.pel.util.OSTools;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Installs packages from local Conda / pip repositories based on the archive returned by
 * {@link PythonDistributionTools#extractMiniforgeDistributionOfflineInstallerArchive(PythonDistribution, Path)}
 *
 *
 */
public class PythonMiniforgeDistributionOfflineInstaller extends AbstractPythonMiniforgeDistributionInstaller {

    private static final String PIP_REQUIREMENTS_FILE = "pip_requirements.txt";
    /**
     * The name depends on OSTools.getPlatformName(), so the archive must hold a conda requirements
     * list under this platform-specific name for installCondaPackages to read.
     */
    private static final String CONDA_REQUIREMENTS_FILE = String.format("conda_requirements_%s.txt", OSTools.getPlatformName());

    protected final Path installerDirectory;


    /**
     *
     * Constructor
     *
     * @param dist
     *            to install
     * @param envDefinitionYml
     *            environment definition file
     */
    public PythonMiniforgeDistributionOfflineInstaller(PythonDistribution dist, String envDefinitionYml) {
        super(dist, envDefinitionYml);
        // The name comes from the distribution, so each distribution gets its own unpack folder
        // below the temp directory; installDistribution empties it first and deletes it at the
        // end.
        installerDirectory = FileTools.getTempDirectory().resolve(PythonDistributionTools.createPythonMiniforgeDistributionOfflineInstallerArchiveName(dist, false));
    }

    @Override
    public void installDistribution() throws PythonDistributionInstallationException {
        try {
            // ensure that an empty target directory exists
            FileTools.ensureEmptyDirectoryExists(installerDirectory);
        } catch (IOException e) {
            throw new PythonDistributionInstallationException("Failed to prepare Python distribution installation folder", dist, e);
        }
        try {
            // unpack local installer archive
            PythonDistributionTools.extractMiniforgeDistributionOfflineInstallerArchive(dist, installerDirectory);
            // Removing an existing environment first lets createDistribution reuse the same name
            // for a fresh environment.
            if (isDistributionKnown()) {
                removeDistribution();
            }
            // create distribution
            createDistribution();
            // check conda channel
            validateOfflineChannel();
            // install conda packages
            installCondaPackages();
            // install pip packages if the archive provides pip requirements
            if (Files.exists(installerDirectory.resolve(PIP_REQUIREMENTS_FILE))) {
                // Only the pip step is optional; the conda steps always run.
                installPipPackages();
            }
        } catch (IOException e) {
            // An IOException is wrapped here without a call to removeDistribution, unlike the two
            // handlers below.
            throw new PythonDistributionInstallationException("Failed to unpack Python distribution", dist, e);
        } catch (PythonDistributionInstallationException e) {
            // remove the broken env
            removeDistribution();
            // The original exception is rethrown after cleanup, so the caller still sees the
            // message of the step that failed.
            throw e;
        } catch (URISyntaxException e) {
            // remove the broken env
            removeDistribution();
            throw new PythonDistributionInstallationException("Failed to create URI for offline channel", dist, e);
        } finally {
            // remove the unpacked installer directory
            FileUtils.deleteQuietly(installerDirectory.toFile());
        }
    }

    private void createDistribution() throws PythonDistributionInstallationException {
        // Creates an empty environment named by dist.toDistributionString(), which the conda and
        // pip steps later target by that name; --yes keeps conda from prompting.
        runPythonDistributionInstallerCommand(
                "Miniforge (create offline env - empty)",
                1,
                false,
                MiniforgeHandler.INSTANCE.getMiniforgeExecutable().toString(),
                "create",
                String.format("--name=%s", dist.toDistributionString()),
                "--yes");
    }

    private void validateOfflineChannel() throws PythonDistributionInstallationException, URISyntaxException {
        // toUri().getPath() yields a decoded path, and the multi-argument URI constructor escapes
        // it again. For example, "/tmp/my dir/conda" becomes "file:/tmp/my%20dir/conda".
        String encodedChannelURI = new URI("file", null, installerDirectory.resolve("conda").toAbsolutePath().toUri().getPath(), null).toASCIIString();
        // check that the offline channel can be searched
        runPythonDistributionInstallerCommand(
                "Miniforge (create offline env - validate offline channel)",
                true,
                MiniforgeHandler.INSTANCE.getMiniforgeExecutable().toString(),
                "search",
                "solrevex",
                "--channel",
                encodedChannelURI,
                "--override-channels",
                "--offline");
    }


    /**
     * With --override-channels and --offline, conda resolves the requirements list only against
     * the archive's local channel and does not go online.
     */
    private void installCondaPackages() throws PythonDistributionInstallationException, URISyntaxException {
        String encodedChannelURI = new URI("file", null, installerDirectory.resolve("conda").toAbsolutePath().toUri().getPath(), null).toASCIIString();
        // install local dependencies
        runPythonDistributionInstallerCommand(
                "Miniforge (create offline env - install conda pkgs)",
                true,
                MiniforgeHandler.INSTANCE.getMiniforgeExecutable().toString(),
                "install",
                String.format("--name=%s", dist.toDistributionString()),
                "--file",
                installerDirectory.resolve(CONDA_REQUIREMENTS_FILE).toAbsolutePath().toString(),
                "--channel",
                encodedChannelURI,
                "--override-channels",
                "--offline",
                "--yes");
    }

    private void installPipPackages() throws PythonDistributionInstallationException {
        // The activation commands are chained with "&&" so pip runs inside the new environment,
        // and only if activation succeeded.
        List<String> commands = PythonDistributionTools.createPythonMiniforgeDistributionActivationCommands(dist.toDistributionString());
        commands.add("&&");
        commands.add("pip");
        commands.add("install");
        // With --no-index, pip ignores package indexes and installs only from the archive's "pip"
        // folder given by --find-links.
        commands.add("--no-index");
        commands.add("--find-links");
        commands.add(installerDirectory.resolve("pip").toAbsolutePath().toString());
        commands.add("--requirement");
        commands.add(installerDirectory.resolve("pip_requirements.txt").toAbsolutePath().toString());
        runPythonDistributionInstallerCommand(
                "Miniforge (create offline env - install pip pkgs)",
                true,
                commands.toArray(new String[0]));
    }
}
