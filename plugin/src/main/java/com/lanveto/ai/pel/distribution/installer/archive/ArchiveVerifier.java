package com.lanveto.ai.pel.distribution.installer.archive;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

/**
 * This is implemented by ArchiveFormat's verify methods. A false result means the existing
 * installation is not believed to match the archive.
 */
@FunctionalInterface
public interface ArchiveVerifier {

	/**
	 * Used to verify whether an archive has been successfully extracted before for a previous installation.
	 * @param archiveToInstall
	 * 				that should be checked
	 * @param installationDirectory
	 *            where the archive would be installed into
	 * @param hashesToCheck
	 *            expected hashes of files in the installation
	 * @return {@code true} if the existing installation is believed to be ok, {@code false} otherwise
	 * @throws IOException
	 *            in case the directory to use could not be accessed
	 */
	public boolean verify(final Path archiveToInstall, final Path installationDirectory, Map<String, String> hashesToCheck) throws IOException;

}
