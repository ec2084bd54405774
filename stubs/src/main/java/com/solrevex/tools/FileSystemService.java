/* Stand-in for the data science studio's API: the studio's home folder. */
package com.solrevex.tools;

import java.io.File;
import java.nio.file.Paths;

/**
 * Locates the studio's home folder: the system property {@code solrevex.home}, else {@code ~/.solrevex}.
 */
public final class FileSystemService {

	/** system property that sets the home folder */
	public static final String PROPERTY_HOME = "solrevex.home";

	private FileSystemService() {
	}

	/**
	 * @return the studio's home folder (created if missing)
	 */
	public static File getUserSolreVexDir() {
		String home = System.getProperty(PROPERTY_HOME);
		File dir = home != null && !home.isBlank() ? new File(home)
				: Paths.get(System.getProperty("user.home"), ".solrevex").toFile();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			LogService.getRoot().warning("Cannot create home folder " + dir);
		}
		return dir;
	}
}
