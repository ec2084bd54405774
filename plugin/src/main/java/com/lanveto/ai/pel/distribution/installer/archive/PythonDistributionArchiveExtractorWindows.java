package com.lanveto.ai.pel.distribution.installer.archive;

import com.lanveto.ai.pel.distribution.PythonDistribution;
import com.solrevex.tools.ValidationUtilV2;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Installer class for {@link PythonDistribution}s on Windows
 *
 *
 */
class PythonDistributionArchiveExtractorWindows extends AbstractPythonDistributionArchiveExtractor {

	private final List<Path> executablePaths;
	private final Map<String, String> hashesToCheck;

	/**
	 * Constructor
	 * 
	 * @param dist
	 *            the distribution that should be installed
	 * @param targetDirectory
	 *            where the distribution should be installed
	 * @param executableNames
	 *            relative path of executables for {@link PythonDistribution}s
	 */
	PythonDistributionArchiveExtractorWindows(PythonDistribution dist, Path targetDirectory, List<Path> executableNames,
			Map<String, String> hashesToCheck) {
		super(dist, targetDirectory);

		// At least one executable name is required.
		ValidationUtilV2.requireNonEmptyList(executableNames, "executableNames");
		// A null map becomes an empty one, so only the existence of entries is checked. The
		// resolve-and-filter step below drops absolute names outside the installation directory,
		// so the resulting list may be shorter than the input.
		this.hashesToCheck = hashesToCheck != null ? hashesToCheck : Collections.emptyMap();

		// collect target directory with name
		executablePaths = executableNames.stream()
				// resolve relative paths as absolute paths
				.map(name -> getInstallationDirectory().resolve(name))
				// check that this path is actually cleanly within the installation directory
				.filter(newPath -> newPath.startsWith(getInstallationDirectory())).collect(Collectors.toList());
	}

	@Override
	protected Map<String, String> getHashesToCheck() {
		return hashesToCheck;
	}

	@Override
	public List<Path> getPythonExecutablePaths() {
		// These are absolute paths inside the installation directory.
		return executablePaths;
	}

}
