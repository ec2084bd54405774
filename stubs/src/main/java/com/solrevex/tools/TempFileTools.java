/* Stand-in for the data science studio's API: temporary files. */
package com.solrevex.tools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Temporary files in {@code <internal cache>/temp}; they and any registered path are deleted at JVM shutdown.
 */
public final class TempFileTools {

	private TempFileTools() {
	}

	/**
	 * Creates an empty temporary file that is deleted at shutdown.
	 *
	 * @return the new file
	 */
	public static Path createTempFile(String prefix, String suffix) throws IOException {
		Path dir = Files.createDirectories(DirectoryService.resolveInternalCacheDir().resolve(DirectoryService.INTERNAL_CACHE_TEMP));
		Path file = Files.createTempFile(dir, prefix, suffix);
		registerCleanup(file);
		return file;
	}

	/**
	 * Deletes the file or folder (with its content) at shutdown.
	 */
	public static void registerCleanup(Path path) {
		ValidationUtilV2.requireNonNull(path, "path");
		CleanupHooks.addCleanupHook(() -> FileUtils.deleteQuietly(path));
	}
}
