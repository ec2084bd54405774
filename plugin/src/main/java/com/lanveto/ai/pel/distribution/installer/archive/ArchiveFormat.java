package com.lanveto.ai.pel.distribution.installer.archive;

import com.lanveto.ai.pel.util.ExternalProcessBuilder;
import com.lanveto.ai.pel.util.ExternalProcessTools;
import com.solrevex.tools.FileUtils;
import com.solrevex.tools.LogService;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The archive formats that are supported for installation of a {@link PythonDistribution}.
 *
 *
 */
public enum ArchiveFormat {

	/**
	 * TAR and TAR_GZIP share one extractor and one verifier, because the same external tar call
	 * handles both. The suffix is the only difference between them.
	 */
	TAR("tar", ArchiveFormat::extractTar, ArchiveFormat::verifyTarContents),
	TAR_GZIP("tar.gz", ArchiveFormat::extractTar, ArchiveFormat::verifyTarContents),
	ZIP("zip", ArchiveFormat::extractZip, ArchiveFormat::verifyZipContents);

	/**
	 * The status and contents files sit next to the archive, named after the archive file plus
	 * these suffixes. For example, "x.tar.gz" gets "x.tar.gz.status" and "x.tar.gz.content".
	 */
	private static final String SUFFIX_STATUS = ".status";
	private static final String SUFFIX_CONTENT = ".content";
	/**
	 * This separates the directory size from the modification instant in the status file.
	 */
	private static final String STATUS_SEPARATOR = "|";
	private final String suffix;
	private final ArchiveExtractor extractor;
	private final ArchiveVerifier verifier;

	/**
	 * Constructor
	 * 
	 * @param suffix
	 *            of the archive
	 * @param extractor
	 *            to use for unpacking
	 * @param verifier
	 *            to use for checking existing installations
	 */
	private ArchiveFormat(String suffix, ArchiveExtractor extractor, ArchiveVerifier verifier) {
		this.suffix = suffix;
		this.extractor = extractor;
		this.verifier = verifier;
	}

	/**
	 * @return the suffix (in non-abbreviated form) of the {@link ArchiveFormat}
	 */
	public String getSuffix() {
		return suffix;
	}

	/**
	 * @return the extractor to use for unpacking
	 */
	public ArchiveExtractor getExtractor() {
		return extractor;
	}

	/**
	 * @return {@link ArchiveVerifier} to use for checking existing installations
	 */
	public ArchiveVerifier getVerifier() {
		return verifier;
	}

	private static void extractZip(final Path archive, final Path target) throws IOException {
		try (InputStream stream = Files.newInputStream(archive);
				ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(stream))) {
			// The status is written only after extraction has finished, so it records the size and
			// modification time of the extracted directory.
			FileUtils.extractZipStream(target, zipStream);
		}
		// write status for faster validation later
		createStatus(archive, target);
	}

	/**
	 * This method is backup for broken status file verification, it will create a
	 * contents file for the existing archive first, and use this to check that the
	 * listed files exist and match the known hashes.
	 * 
	 * @param archive
	 *            to verify
	 * @param target
	 *            directory to check against
	 * @return {@code true} if ok, {@code false} otherwise
	 * @throws IOException
	 */
	private static boolean verifyZipContents(Path archive, Path target, Map<String, String> hashesToCheck)
			throws IOException {
		// The status comparison is cheap. The contents listing, with its optional hashing, is only
		// the fallback.
		if (verifyStatusFile(archive, target)) {
			return true;
		}
		// A contents file that already exists is reused as it is. It is created only when missing.
		Path contentsFile = archive.getParent().resolve(archive.getFileName().toString() + SUFFIX_CONTENT);
		// first check if this is available and if not, create the file
		if (!Files.exists(contentsFile)) {
			createContentsForZip(archive, contentsFile);
		}
		// use the content file to verify the installation
		return verifyContentsTXT(contentsFile, target, hashesToCheck);
	}

	/**
	 * Creates a contents file listing all files in the archive
	 * 
	 * @param archive      to open
	 * @param contentsFile to write to
	 */
	private static void createContentsForZip(Path archive, Path contentsFile) throws IOException {
		try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(Files.newInputStream(archive)))) {
			ZipEntry entry;
			try (BufferedWriter writer = new BufferedWriter(
					new FileWriter(contentsFile.toFile(), StandardCharsets.UTF_8))) {
				int counter = 0;
				while ((entry = zis.getNextEntry()) != null) {
					String name = entry.getName();
					// Entries are separated by newlines, with no trailing newline. An empty
					// archive gives an empty contents file, which verifyContentsTXT accepts as
					// valid.
					if (counter > 0) {
						writer.newLine();
					}
					writer.write(name);
					counter++;
				}
			}
		}
	}

	private static void extractTar(final Path archive, final Path target) throws IOException {
		// This needs a tar executable on the PATH. Output on stderr is logged as a warning.
		ExternalProcessBuilder.newBuilder()
				.errorConsumer(err -> ExternalProcessTools.logShellOutput("Archive extractor", Level.WARNING, err))
				.id(String.format("archive %s extractor", archive.getFileName().toString()))
				.command("tar", "-x", "-f", archive.toAbsolutePath().toString(), "-C",
						target.toAbsolutePath().toString())
				.startProcess().getProcessFuture().join();

		// write status file
		createStatus(archive, target);
	}

	/**
	 * This method is backup for broken status file verification, it will create a
	 * contents file for the existing archive first, and use this to check that the
	 * listed files exist and match the known hashes.
	 * 
	 * @param archive
	 *            to verify
	 * @param target
	 *            directory to check implementation against
	 * @return {@code true} if all went fine, {@code false} otherwise
	 * @throws IOException
	 */
	private static boolean verifyTarContents(final Path archive, final Path target, Map<String, String> hashesToCheck)
			throws IOException {
		// verify the tar.gz by checking the status file
		if (verifyStatusFile(archive, target)) {
			return true;
		}

		// check if there is a contents file for the archive and if not
		// create it
		Path contentsFile = archive.getParent().resolve(archive.getFileName() + SUFFIX_CONTENT);
		// As for zip, an existing contents file is reused rather than rebuilt.
		if (!Files.exists(contentsFile)) {
			// create it
			createContentsForTar(archive, contentsFile);
		}

		return verifyContentsTXT(contentsFile, target, hashesToCheck);
	}

	/**
	 * Creates a content file listing all files in the archive
	 * 
	 * @param archive      to open
	 * @param contentsFile to write to
	 */
	private static void createContentsForTar(Path archive, Path contentsFile) throws IOException {
		// tar -t prints one entry name per line to stdout, which goes into the contents file. This
		// is the same format createContentsForZip writes.
		ExternalProcessBuilder.newBuilder().redirectOutputToFile(contentsFile)
				.errorConsumer(err -> ExternalProcessTools.logShellOutput("Archive indexer", Level.WARNING, err))
				.id(String.format("archive %s content creator", archive.getFileName().toString()))
				.command("tar", "-t", "-f", archive.toAbsolutePath().toString()).startProcess().getProcessFuture().join();
	}

	/**
	 * Can be used to indicate that an archive has been extracted correctly by
	 * writing a status file. This file contains the size and last modified Date of
	 * the target folder, and is created next to the archive only (!) if the folder
	 * exists and could be accessed. Otherwise, the fact that this file does not
	 * exist indicates that an installation is probably needed.
	 * 
	 * @param archive         that was extracted
	 * @param targetDirectory were the archive contents are located
	 * @throws IOException in case the directory could not be accessed or the file
	 *                     could not be created
	 */
	private static void createStatus(Path archive, Path targetDirectory) throws IOException {
		// The status file path must be built the same way as in verifyStatusFile, or the status
		// will never be found.
		Path statusFile = archive.getParent().resolve(archive.getFileName() + SUFFIX_STATUS);
		// No status is written for a missing target. The next verification then falls back to the
		// contents check.
		if (!Files.exists(targetDirectory) || !Files.isDirectory(targetDirectory)) {
			LogService.getRoot().log(Level.SEVERE,
					() -> String.format("Could not create %s for installation!", statusFile));
			return;
		}
		// write status if all went well
		String statusContent = String.format("%d%s%s", Files.size(targetDirectory), STATUS_SEPARATOR,
				Files.getLastModifiedTime(targetDirectory).toInstant());
		// The content is "<size>|<ISO-8601 instant>". Only changes to the target directory's own
		// size or modification time are seen. CREATE with TRUNCATE_EXISTING replaces any older
		// status.
		Files.writeString(statusFile, statusContent, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
	}

	/**
	 * Checks the status file created by
	 * {@link #createStatus(Path, Path)} for the existing
	 * distribution next to the archive.
	 * 
	 * @param archive         that was extracted
	 * @param targetDirectory were the contents of the archive should be located
	 * @return true if the extracted distribution is believed to be ok, false
	 *         otherwise
	 * @throws IOException in case the directory could not be accessed
	 */
	private static boolean verifyStatusFile(final Path archive, final Path targetDirectory) throws IOException {
		Path statusFile = archive.getParent().resolve(archive.getFileName() + SUFFIX_STATUS);

		if (Files.exists(statusFile)) {
			String statusContent = Files.readString(statusFile);
			// split takes a regex, and a bare "|" would match the empty string. Quoting makes it
			// split on the literal character.
			String[] statusSplit = statusContent.split(Pattern.quote(STATUS_SEPARATOR));
			// Anything other than exactly two fields counts as corrupt. The file is deleted so
			// that the next extraction writes a fresh one.
			if (statusSplit.length == 2) {
				try {
					long expectedSize = Long.parseLong(statusSplit[0]);
					Instant expectedLastModified = Instant.parse(statusSplit[1]);
					long currentSize = Files.size(targetDirectory);
					Instant currentLastModified = Files.getLastModifiedTime(targetDirectory).toInstant();

					// Both values must match exactly. Instant equality compares down to the
					// nanosecond.
					if (expectedSize != currentSize || !expectedLastModified.equals(currentLastModified)) {
						return false;
					} else {
						LogService.getRoot().log(Level.INFO, () -> "Status verification successful!");
						return true;
					}

				} catch (NumberFormatException | DateTimeParseException e) {
					// A status file that cannot be parsed is kept. Only the verification result is
					// false.
					LogService.getRoot().log(Level.SEVERE, e,
							() -> String.format("Could not read %s for verification!", statusFile));
					return false;
				}
			} else {
				LogService.getRoot().log(Level.SEVERE,
						() -> String.format("Could not read %s for verification, invalid content!", statusFile));
				org.apache.commons.io.FileUtils.deleteQuietly(statusFile.toFile());
			}
		}
		return false;
	}

	/**
	 * Checks that every entry listed in the contents file exists below the target
	 * directory and, where a hash is known, matches that hash.
	 * 
	 * @param contentsFile  listing the archive entries
	 * @param target        were the contents of the archive should be located
	 * @param hashesToCheck expected hashes by entry name
	 * @return true if the extracted distribution is believed to be ok, false
	 *         otherwise
	 * @throws IOException in case the files could not be accessed
	 */
	private static boolean verifyContentsTXT(Path contentsFile, Path target, Map<String, String> hashesToCheck)
			throws IOException {
		if (!Files.exists(contentsFile)) {
			LogService.getRoot().log(Level.WARNING,
					() -> String.format("Could not verify contents via %s as it does not exist unexpectedly",
							contentsFile));
			return false;
		}
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(Files.newInputStream(contentsFile), StandardCharsets.UTF_8))) {
			String entry;
			while ((entry = reader.readLine()) != null) {
				// Entries under share/gdb are skipped entirely: neither their existence nor their
				// hash is checked.
				if (entry.startsWith("share/gdb")) {
					continue;
				}
				// Entry names are resolved against the target. Directory entries therefore have to
				// exist as well.
				Path absPath = target.resolve(entry);
				if (!Files.exists(absPath)) {
					return false;
				}
				final String fileName = entry;
				// Keys of hashesToCheck must match the entry names exactly as tar or zip lists
				// them. Entries without a key are checked only for existence.
				String hash = hashesToCheck.get(entry);
				// check hash if possible
				if (hash != null) {
					// The expected value must be lowercase hex SHA3-256, because the comparison
					// with equals is case-sensitive.
					String hashOnDisk = new DigestUtils(DigestUtils.getSha3_256Digest()).digestAsHex(absPath);
					if (!hash.equals(hashOnDisk)) {
						LogService.getRoot().log(Level.WARNING, () -> String.format(
								"Wrong hash %s detected for file %s, should have been %s, re-installation of Python distribution required",
								hashOnDisk, fileName, hash));
						return false;
					}
				}
			}
		}
		// This is reached only if every listed entry passed, which includes the case of an empty
		// listing.
		return true;
	}
}
