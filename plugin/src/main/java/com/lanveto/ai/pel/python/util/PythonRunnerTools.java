package com.lanveto.ai.pel.python.util;

import com.lanveto.ai.pel.python.exception.PythonScriptRunnerException;
import com.lanveto.ai.pel.python.script.PythonContentProvider;
import com.lanveto.ai.pel.python.script.PythonInputCollectionProvider;
import com.lanveto.ai.pel.python.script.ResourceProvider;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Tools mainly for easing writing elements of a Python script that require preparation or preprocessing steps. */
public enum PythonRunnerTools {
	;

	/**
	 * Writes the given host-internal {@code contentProviders} to the directory {@code dir} as specified by {@link PythonContentProvider#getContentName()} and {@link PythonContentProvider#getResourceProvider()}.
	 * All required but missing parent directories of each content file are automatically created beforehand.
	 * Each provided {@link ByteBuffer} is then written in order into a dedicated {@link Files#newByteChannel file channel}.
	 *
	 * @param contentProviders
	 * 		the non-null list of content to write to the disk under {@code dir}
	 * @param dir
	 * 		the target directory where all content should be written to
	 *
	 * @throws Exception
	 * 		if the disk content cannot be generated
	 */
	public static void writeContentToDisk(final List<PythonContentProvider> contentProviders, final Path dir) throws Exception {
		// Providers are written in list order. The first failure stops the loop and leaves files
		// already written on disk.
		for (PythonContentProvider contentProvider : contentProviders) {
			if (contentProvider instanceof PythonInputCollectionProvider collection) {
				writeCollectionToDisk(collection, dir);
				continue;
			}
			// Try-with-resources closes the supplier stream even when one of the checks below
			// throws.
			try (final ResourceProvider<ByteBuffer, IOException> contentInput = contentProvider.getResourceProvider().call()) {
				if (contentInput == null) {
					throw new NullPointerException("Content input was null for " + contentProvider.getContentName());
				}
				Path normalizedAbsoluteContentPath = newContentPath(contentProvider.getContentName(), dir);
				Files.createDirectories(normalizedAbsoluteContentPath.getParent());
				Files.createFile(normalizedAbsoluteContentPath);
				try (WritableByteChannel contentOutput = Files.newByteChannel(normalizedAbsoluteContentPath, StandardOpenOption.WRITE)) {
					while (contentInput.hasNext()) {
						ByteBuffer buffer = contentInput.next();
						while (buffer.hasRemaining()) {
							contentOutput.write(buffer);
						}
					}
				}
			}
		}
	}

	/**
	 * Writes the children of the given collection as the entries of one ZIP file named as the collection, in order.
	 *
	 * @param collection
	 * 		the collection whose children are written
	 * @param dir
	 * 		the target directory
	 *
	 * @throws Exception
	 * 		if the ZIP file would lie outside {@code dir} or exists already, or a child cannot be provided or written
	 */
	private static void writeCollectionToDisk(final PythonInputCollectionProvider collection, final Path dir) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(newContentPath(collection.getContentName(), dir)))) {
			WritableByteChannel entryOutput = Channels.newChannel(zip);
			for (PythonContentProvider child : collection.getChildInputProviders()) {
				zip.putNextEntry(new ZipEntry(child.getContentName()));
				try (ResourceProvider<ByteBuffer, IOException> childInput = child.getResourceProvider().call()) {
					while (childInput.hasNext()) {
						ByteBuffer buffer = childInput.next();
						while (buffer.hasRemaining()) {
							entryOutput.write(buffer);
						}
					}
				}
				zip.closeEntry();
			}
		}
	}

	/**
	 * Resolves a content file below the given directory.
	 *
	 * @param contentName
	 * 		the name of the content file
	 * @param dir
	 * 		the target directory
	 *
	 * @return the normalized absolute path of the content file
	 *
	 * @throws UnsupportedOperationException
	 * 		if the path lies outside {@code dir}
	 * @throws IllegalStateException
	 * 		if the file exists already
	 */
	private static Path newContentPath(final String contentName, final Path dir) {
		Path contentPath = dir.resolve(contentName);
		Path normalizedAbsoluteContentPath = contentPath.normalize().toAbsolutePath();
		// Both sides are normalized and absolute, so a content name like "../x" resolves
		// outside dir and is rejected.
		if (!normalizedAbsoluteContentPath.startsWith(dir.normalize().toAbsolutePath())) {
			throw new UnsupportedOperationException(String.format("Content file %s tried to escape working directory via %s!", contentName, contentPath));
		} else if (Files.exists(normalizedAbsoluteContentPath)) {
			throw new IllegalStateException(String.format("Content file %s did already exist!", contentPath));
		}
		return normalizedAbsoluteContentPath;
	}

	/**
	 * Transforms the given throwable into an exception.
	 *
	 * @param t
	 * 		the non-null throwable
	 *
	 * @return the exception, non-null
	 */
	public static Exception throwableToException(final Throwable t) {
		// Exceptions are returned as they are. Errors and other throwables are wrapped, keeping
		// the original as the cause.
		if (t instanceof Exception) {
			return (Exception) t;
		}
		return new PythonScriptRunnerException(t.getMessage(), t);
	}
}
