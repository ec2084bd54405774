/* Stand-in for the data science studio's API: a repository folder on disk. */
package com.solrevex.repository.versioned;

import com.solrevex.repository.RepositoryException;
import com.solrevex.tools.FileUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * A repository folder: a folder on disk whose files with a registered suffix are entries.
 */
public class BasicFolder {

	private final Path directory;

	/**
	 * @param directory
	 * 		the folder on disk (created if missing)
	 */
	public BasicFolder(Path directory) throws RepositoryException {
		try {
			this.directory = Files.createDirectories(directory);
		} catch (IOException e) {
			throw new RepositoryException("Cannot create folder " + directory, e);
		}
	}

	public Path getDirectory() {
		return directory;
	}

	/**
	 * Stores the object as the entry {@code <name>.<suffix>} of the handler of its type, replacing an entry of that
	 * name.
	 *
	 * @return the new entry
	 */
	@SuppressWarnings("unchecked")
	public <T extends JsonStorableIOObject> JsonIOObjectEntry<T> createIOObjectEntry(String name, T data)
			throws RepositoryException {
		JsonStorableIOObjectHandler<?, ?> handler = FileTypeHandlerRegistry.getHandler(data.getClass());
		if (handler == null) {
			throw new RepositoryException("No handler registered for " + data.getClass().getName());
		}
		JsonIOObjectEntry<T> entry = (JsonIOObjectEntry<T>) handler.createEntry(name + '.' + handler.getSuffix(), this);
		entry.storeData(data);
		return entry;
	}

	/**
	 * @return the entry of the file, or {@code null} if the file is missing or no handler is registered for its suffix
	 */
	public JsonIOObjectEntry<?> getEntry(String fileName) throws RepositoryException {
		JsonStorableIOObjectHandler<?, ?> handler = FileTypeHandlerRegistry.getHandler(FileUtils.getSuffixFromFilename(fileName));
		if (handler == null || !Files.isRegularFile(directory.resolve(fileName))) {
			return null;
		}
		return handler.createEntry(fileName, this);
	}

	/**
	 * @return the entries of the folder
	 */
	public List<JsonIOObjectEntry<?>> getEntries() throws RepositoryException {
		List<JsonIOObjectEntry<?>> entries = new ArrayList<>();
		try (Stream<Path> files = Files.list(directory)) {
			for (Path file : (Iterable<Path>) files.sorted()::iterator) {
				JsonIOObjectEntry<?> entry = getEntry(file.getFileName().toString());
				if (entry != null) {
					entries.add(entry);
				}
			}
		} catch (IOException e) {
			throw new RepositoryException("Cannot list " + directory, e);
		}
		return entries;
	}
}
