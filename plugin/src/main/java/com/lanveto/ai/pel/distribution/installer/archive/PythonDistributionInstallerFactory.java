package com.lanveto.ai.pel.distribution.installer.archive;

import com.lanveto.ai.pel.distribution.PythonDistribution;
import com.lanveto.ai.pel.python.util.PythonDistributionTools;

import java.nio.file.Path;
import java.util.Map;

/**
 * Factory used to create implementations for the {@link PythonDistributionInstaller}.
 *
 *
 */
public enum PythonDistributionInstallerFactory {

	/**
	 * Single enum constant, used as a stateless singleton.
	 */
	INSTANCE;

	/**
	 * Creates a {@link PythonDistributionInstaller} that extracts a local
	 * distribution archive.
	 * 
	 * @param dist
	 *            for which to create an installer
	 * @param targetDirectory
	 *            into which the local distribution should be extracted
	 * @param hashesToCheck
	 *            that should be used for installation checks
	 * @return an instance that can handle the given {@link PythonDistribution}
	 */
	public PythonDistributionInstaller createPythonLocalDistributionExtractor(PythonDistribution dist,
			Path targetDirectory, Map<String, String> hashesToCheck) {
		// The executable names are the default relative paths. A null hashesToCheck is accepted,
		// and only existence is then verified.
		return new PythonDistributionArchiveExtractorWindows(dist, targetDirectory,
				PythonDistributionTools.getDefaultExecutableRelativePaths(), hashesToCheck);
	}

	/**
	 * Creates the appropriate {@link PythonDistributionInstaller} based on the given {@link PythonDistribution} class.
	 *
	 * @param dist
	 *            for which to create an installer
	 * @param envDefinitionYml
	 *            environment definition file
	 * @param pipRequirementsTxt
	 *            pip requirements file (may be {@code null})
	 * @param airgapped
	 *            whether the usage is currently in an air gapped mode
	 * @return an instance that can handle creating a {@link PythonDistribution} for Miniforge
	 */
	public PythonDistributionInstaller createPythonMiniforgeDistributionInstaller(PythonDistribution dist,
																				  String envDefinitionYml, String pipRequirementsTxt, boolean airgapped) {
		// The offline installer ignores pipRequirementsTxt. Pip packages then come only from a
		// pip_requirements.txt inside the unpacked archive.
		if (airgapped) {
			return new PythonMiniforgeDistributionOfflineInstaller(dist, envDefinitionYml);
		}

		return new PythonMiniforgeDistributionOnlineInstaller(dist, envDefinitionYml, pipRequirementsTxt);
	}

}
