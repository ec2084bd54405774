/* Stand-in for the data science studio's API: a repository entry holding an object as JSON. */
package com.solrevex.repository.versioned;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.solrevex.repository.RepositoryException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * An entry of a {@link BasicFolder}: the file {@code <folder>/<name>} that holds one object as JSON.
 *
 * @param <T> the type of the stored object
 */
public class JsonIOObjectEntry<T extends JsonStorableIOObject> {

	private static final ObjectMapper MAPPER = new ObjectMapper()
			.setVisibility(PropertyAccessor.ALL, Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
			.setVisibility(PropertyAccessor.CREATOR, Visibility.ANY)
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.setAnnotationIntrospector(new JacksonAnnotationIntrospector() {

				private static final long serialVersionUID = 1L;

				@Override
				public boolean hasIgnoreMarker(AnnotatedMember member) {
					// only the state declared by storable classes is stored
					return super.hasIgnoreMarker(member)
							|| !JsonStorableIOObject.class.isAssignableFrom(member.getDeclaringClass());
				}
			});

	private final String name;
	private final BasicFolder parent;
	private final Class<T> dataType;

	/**
	 * @param name
	 * 		the file name
	 * @param parent
	 * 		the folder
	 * @param dataType
	 * 		the type of the stored object
	 */
	public JsonIOObjectEntry(String name, BasicFolder parent, Class<T> dataType) {
		this.name = name;
		this.parent = parent;
		this.dataType = dataType;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the file of the entry
	 */
	public Path getPath() {
		return parent.getDirectory().resolve(name);
	}

	/**
	 * Writes the object to the entry's file.
	 */
	public void storeData(T data) throws RepositoryException {
		try {
			MAPPER.writeValue(getPath().toFile(), data);
		} catch (IOException e) {
			throw new RepositoryException("Cannot store " + getPath(), e);
		}
	}

	/**
	 * @return the object read from the entry's file
	 */
	public T retrieveData() throws RepositoryException {
		if (!Files.isRegularFile(getPath())) {
			throw new RepositoryException("No such entry: " + getPath());
		}
		try {
			return MAPPER.readValue(getPath().toFile(), dataType);
		} catch (IOException e) {
			throw new RepositoryException("Cannot read " + getPath(), e);
		}
	}

	@Override
	public String toString() {
		return getPath().toString();
	}
}
