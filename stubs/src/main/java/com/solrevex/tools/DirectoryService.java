/* Stand-in for the data science studio's API: the folders inside the studio's home folder. */
package com.solrevex.tools;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Folders below the home folder of {@link FileSystemService}; each is created when asked for.
 */
public final class DirectoryService {

	/** name of the temp folder inside the internal cache folder */
	public static final String INTERNAL_CACHE_TEMP = "temp";

	private static final String EXTENSIONS = "extensions";
	private static final String WORKSPACE = "workspace";
	private static final String INTERNAL_CACHE = "internal-cache";

	private DirectoryService() {
	}

	/**
	 * @return {@code <home>/extensions}, the shared folder of extensions
	 */
	public static Path getExtensionsDir() {
		return create(FileSystemService.getUserSolreVexDir().toPath().resolve(EXTENSIONS));
	}

	/**
	 * @return {@code <home>/extensions/workspace/<extensionId>}, the working folder of one extension
	 */
	public static Path getExtensionWorkspaceDir(String extensionId) {
		ValidationUtilV2.requireNonEmptyString(extensionId, "extensionId");
		return create(getExtensionsDir().resolve(WORKSPACE).resolve(extensionId));
	}

	/**
	 * @return {@code <home>/internal-cache}, the studio's internal cache folder
	 */
	public static Path resolveInternalCacheDir() {
		return create(FileSystemService.getUserSolreVexDir().toPath().resolve(INTERNAL_CACHE));
	}

	private static Path create(Path dir) {
		try {
			return Files.createDirectories(dir);
		} catch (IOException e) {
			throw new UncheckedIOException("Cannot create folder " + dir, e);
		}
	}
}
