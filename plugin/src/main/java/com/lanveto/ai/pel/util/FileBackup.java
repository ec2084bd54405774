package com.lanveto.ai.pel.util;

import com.solrevex.tools.LogService;
import com.solrevex.tools.TempFileTools;
import com.solrevex.tools.ValidationUtilV2;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Objects;
import java.util.logging.Level;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Utility for backing up existing files, so new contents can then be written, reverting later, if there was a problem
 *
 */
public class FileBackup {

	/**
	 * The SHA3-256 hash is used only to detect whether the target's content changed since the
	 * backup.
	 */
	private final DigestUtils digestUtils = new DigestUtils(DigestUtils.getSha3_256Digest());

	private final Path backupTarget;

	private Path backupTargetCopy;

	private String backupTargetHash;

	/**
	 * Cleared only when backupNow rejects a missing target or a directory. After that,
	 * restoreNowIfNeeded does nothing instead of throwing.
	 */
	private boolean canRestore = true;

	/**
	 * Initialize with a specific file
	 *
	 * @param backupTarget
	 * 		the file to be backed up
	 */
	public FileBackup(Path backupTarget) {
		this.backupTarget = ValidationUtilV2.requireNonNull(backupTarget, "backupTarget");
	}

	/**
	 * Backup the configured existing file (throws exception, if it does not exist or is a directory)
	 *
	 * @throws IOException
	 * 		in case of any I/O error
	 */
	public void backupNow() throws IOException {
		if (!Files.exists(backupTarget)) {
			canRestore = false;
			throw new FileNotFoundException(backupTarget + " does not exist");
		} else if (Files.isDirectory(backupTarget)) {
			canRestore = false;
			throw new IOException(backupTarget + " is a directory");
		}
		// The temporary copy is named after the target's base name without its extension.
		Path tempFile = TempFileTools.createTempFile(FilenameUtils.getBaseName(backupTarget.getFileName().toString()), "");
		Files.copy(backupTarget, tempFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
		this.backupTargetCopy = tempFile;
		// The hash is read from the target after copying, so the copy and the hash describe the
		// same content only if the target did not change in between.
		this.backupTargetHash = digestUtils.digestAsHex(backupTarget);
	}

	/**
	 * Revert any changes done to the file.
	 *
	 * @throws IOException
	 * 		in case of an I/O error
	 */
	public void restoreNowIfNeeded() throws IOException {
		if (!canRestore) {
			return;
		}
		// Without a successful copy, for example when backupNow was never called, restoring throws
		// instead of returning quietly.
		if (backupTargetCopy != null) {
			String newHash = digestUtils.digestAsHex(backupTarget);
			// Copies back only when the content differs, so an unchanged file keeps its current
			// timestamps and attributes.
			if (!Objects.equals(backupTargetHash, newHash)) {
				Files.copy(backupTargetCopy, backupTarget, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
				LogService.getRoot().log(Level.FINE, () -> String.format("Reverted changes to %s", backupTarget));
			} else {
				LogService.getRoot().log(Level.FINE, () -> String.format("File %s not changed, no revert necessary", backupTarget));
			}
			// The temporary copy is deleted after either branch, but the field still points to it.
			FileUtils.deleteQuietly(backupTargetCopy.toFile());
		} else {
			throw new IOException("Previous file content is null");
		}
	}

	/**
	 * @return the to be restored file, non-null
	 */
	public Path getBackupTarget() {
		return backupTarget;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		FileBackup that = (FileBackup) o;
		// The copy path and hash take part, so a backup that has run is not equal to a fresh one
		// for the same file. canRestore is not compared.
		return Objects.equals(backupTarget, that.backupTarget) && Objects.equals(backupTargetCopy, that.backupTargetCopy)
				&& Objects.equals(backupTargetHash, that.backupTargetHash);
	}

	@Override
	public int hashCode() {
		return Objects.hash(backupTarget, backupTargetCopy, backupTargetHash);
	}

	@Override
	public String toString() {
		return "FileBackup{" +
				"backupTarget=" + backupTarget +
				", backupTargetCopy=" + backupTargetCopy +
				", backupTargetHash='" + backupTargetHash +
				"'}";
	}
}
