/* Stand-in for the data science studio's API: the handler of one type of JSON repository entries. */
package com.solrevex.repository.versioned;

import com.solrevex.repository.RepositoryException;

import java.lang.reflect.Constructor;

/**
 * Handles the entries of one object type: files with the handler's suffix. Handlers are registered with
 * {@link FileTypeHandlerRegistry#register(JsonStorableIOObjectHandler)}.
 *
 * @param <T> the object type
 * @param <E> the entry type; it needs a constructor {@code (String, BasicFolder, Class<T>)}
 */
public abstract class JsonStorableIOObjectHandler<T extends JsonStorableIOObject, E extends JsonIOObjectEntry<T>> {

	protected JsonStorableIOObjectHandler() {
	}

	/** @return the entry type */
	public abstract Class<E> getEntryType();

	/** @return the file suffix of the entries, without the dot */
	public abstract String getSuffix();

	/** @return the object type */
	public abstract Class<T> getIOOClass();

	/**
	 * @param fileName
	 * 		the entry's file name, with the suffix
	 * @return a new entry object for the file in the folder
	 */
	public E createEntry(String fileName, BasicFolder parent) throws RepositoryException {
		try {
			Constructor<E> constructor = getEntryType().getDeclaredConstructor(String.class, BasicFolder.class, Class.class);
			constructor.setAccessible(true);
			return constructor.newInstance(fileName, parent, getIOOClass());
		} catch (ReflectiveOperationException e) {
			throw new RepositoryException("Cannot create entry of type " + getEntryType().getName(), e);
		}
	}
}
