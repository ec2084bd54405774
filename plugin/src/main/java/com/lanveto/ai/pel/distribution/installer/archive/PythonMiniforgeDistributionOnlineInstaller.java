package com.lanveto.ai.pel.distribution.installer.archive;

import com.lanveto.ai.pel.distribution.PythonDistribution;
import com.lanveto.ai.pel.miniforge.MiniforgeHandler;
import com.lanveto.ai.pel.python.exception.PythonDistributionInstallationException;
import com.lanveto.ai.pel.python.util.PythonDistributionTools;
import com.solrevex.tools.LogService;
import com.solrevex.tools.TempFileTools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;

/**
 * Installs missing packages from the miniforge conda repositories directly to create the {@link PythonDistribution}.
 *
 *
 */
public class PythonMiniforgeDistributionOnlineInstaller extends AbstractPythonMiniforgeDistributionInstaller {

	private final String pipRequirementsTxt;

	/**
	 * Constructor
	 * 
	 * @param dist
	 *            to install
	 * @param envDefinitionYml
	 *            environment definition file
	 * @param pipRequirementsTxt
	 *            pip requirements file (may be {@code null})
	 */
	public PythonMiniforgeDistributionOnlineInstaller(PythonDistribution dist, String envDefinitionYml,
			String pipRequirementsTxt) {
		super(dist, envDefinitionYml);
		this.pipRequirementsTxt = pipRequirementsTxt;

	}

	@Override
	public void installDistribution() throws PythonDistributionInstallationException {
		Path tempEnvYml = PythonDistributionTools.createPythonMiniforgeDistributionDefinitionYmlPath(dist);
		// The file is registered for cleanup in addition to the delete in finally.
		TempFileTools.registerCleanup(tempEnvYml);
		try {
			// check and remove existing env
			if (isDistributionKnown()) {
				removeDistribution();
			}

			LogService.getRoot().log(Level.INFO,
					() -> String.format("Installing %s distribution", dist.toDistributionString()));

			// provide the environment definition file
			Files.writeString(tempEnvYml, envDefinitionYml);

			// define distribution from env yml
			runPythonDistributionInstallerCommand(
					"Miniforge (create online env)",
					false,
					MiniforgeHandler.INSTANCE.getMiniforgeExecutable().toString(),
					"env",
					"create",
					String.format("--file=%s", tempEnvYml));

			// ignore if no pip requirements defined
			if (pipRequirementsTxt == null) {
				// todo: post-install check needed?
				return;
			}

			// install the pip dependencies if necessary
			installPipPackages();
		} catch (IOException e) {
			// Only writing the env yml reaches here. installPipPackages handles its own
			// IOException.
			throw new PythonDistributionInstallationException(
					"Failed to install env via Miniforge (step: create env)", dist, e);
		} finally {
			// The yml is deleted whether creation succeeded or failed.
			FileUtils.deleteQuietly(tempEnvYml.toFile());
		}
	}

	private void installPipPackages() throws PythonDistributionInstallationException {
		Path pipRequirementsPath = PythonDistributionTools.createPythonMiniforgeDistributionPipRequirementsPath(dist);
		TempFileTools.registerCleanup(pipRequirementsPath);
		try {
			// pip --requirement needs a file path, so the requirements text is written to a temp
			// file first.
			Files.writeString(pipRequirementsPath, pipRequirementsTxt);
			// install the pip dependencies if necessary
			List<String> commands = PythonDistributionTools
					.createPythonMiniforgeDistributionActivationCommands(dist.toDistributionString());
			// With "&&", pip runs only if activation succeeds, and it runs inside the activated
			// env.
			commands.add("&&");
			commands.add("pip");
			commands.add("install");
			commands.add("--requirement");
			commands.add(pipRequirementsPath.toString());
			runPythonDistributionInstallerCommand(
					"Miniforge (create online env - install pip pkgs)",
					true,
					commands.toArray(new String[0]));
		} catch (IOException ex) {
			throw new PythonDistributionInstallationException(
					"Failed to install pip requirements (step: create env)", dist, ex);
		} finally {
			// The requirements file is deleted whether pip succeeded or failed.
			FileUtils.deleteQuietly(pipRequirementsPath.toFile());
		}
	}
}
