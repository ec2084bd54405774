/* Stand-in for the data science studio's API: file helpers. */
package com.solrevex.tools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers.
 */
public final class FileUtils {

	private FileUtils() {
	}

	/**
	 * @return the part of the file name after its last dot, without the dot; empty if there is none
	 */
	public static String getSuffixFromFilename(String filename) {
		int dot = filename.lastIndexOf('.');
		int slash = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
		return dot > slash ? filename.substring(dot + 1) : "";
	}

	/**
	 * Deletes the file or folder with all its content; failures are ignored.
	 */
	public static void deleteQuietly(Path path) {
		if (path != null) {
			org.apache.commons.io.FileUtils.deleteQuietly(path.toFile());
		}
	}

	/**
	 * @return whether the folder has no entries
	 */
	public static boolean isDirectoryEmpty(Path dir) throws IOException {
		try (Stream<Path> entries = Files.list(dir)) {
			return entries.findAny().isEmpty();
		}
	}

	/**
	 * Writes all entries of the ZIP stream below the target folder; entries that would leave it are refused.
	 *
	 * @throws IOException if reading or writing fails or an entry points outside the target
	 */
	public static void extractZipStream(Path target, ZipInputStream zipStream) throws IOException {
		Path root = Files.createDirectories(target).toAbsolutePath().normalize();
		ZipEntry entry;
		while ((entry = zipStream.getNextEntry()) != null) {
			Path file = root.resolve(entry.getName()).normalize();
			if (!file.startsWith(root)) {
				throw new IOException("ZIP entry outside the target folder: " + entry.getName());
			}
			if (entry.isDirectory()) {
				Files.createDirectories(file);
			} else {
				Files.createDirectories(file.getParent());
				Files.copy(zipStream, file, StandardCopyOption.REPLACE_EXISTING);
			}
			zipStream.closeEntry();
		}
	}
}
