/* Stand-in for the data science studio's API: registry of column meta data that table files can store. */
package com.solrevex.storage.hdf5;

import com.solrevex.belt.util.ColumnMetaData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Registers column meta data types (other than roles and references) so that table files can store them: each type
 * has an identifier, a storage class (String or a primitive number class) and functions converting between the meta
 * data and its stored value. Observers are told about every registration, including those made before they were
 * added.
 */
public final class ColumnMetaDataStorageRegistry {

	/**
	 * Turns column meta data into its stored value (an instance of the storage class).
	 */
	@FunctionalInterface
	public interface Hdf5Serializer {
		Object apply(ColumnMetaData metaData);
	}

	/**
	 * Turns a stored value (an instance of the storage class, boxed for primitives) back into column meta data.
	 */
	@FunctionalInterface
	public interface Hdf5Deserializer {
		ColumnMetaData apply(Object value);
	}

	/**
	 * Is told about each registered column meta data type.
	 */
	public interface CMDStorageRegistryObserver {
		void cmdRegistered(String identifier, Class<? extends ColumnMetaData> metadataType, Class<?> storageClass,
						   Hdf5Serializer serializer, Hdf5Deserializer deserializer);
	}

	/**
	 * A registered type.
	 */
	static final class Registration {
		final String identifier;
		final Class<? extends ColumnMetaData> type;
		final Class<?> storageClass;
		final Hdf5Serializer serializer;
		final Hdf5Deserializer deserializer;

		private Registration(String identifier, Class<? extends ColumnMetaData> type, Class<?> storageClass,
							 Hdf5Serializer serializer, Hdf5Deserializer deserializer) {
			this.identifier = identifier;
			this.type = type;
			this.storageClass = storageClass;
			this.serializer = serializer;
			this.deserializer = deserializer;
		}

		/**
		 * @return the stored value written as text
		 */
		String write(ColumnMetaData metaData) {
			return String.valueOf(serializer.apply(metaData));
		}

		/**
		 * @return the meta data read from the text of its stored value
		 */
		ColumnMetaData read(String text) {
			Object value;
			if (storageClass == String.class) {
				value = text;
			} else if (storageClass == int.class) {
				value = Integer.parseInt(text);
			} else if (storageClass == long.class) {
				value = Long.parseLong(text);
			} else if (storageClass == double.class) {
				value = Double.parseDouble(text);
			} else if (storageClass == float.class) {
				value = Float.parseFloat(text);
			} else if (storageClass == short.class) {
				value = Short.parseShort(text);
			} else {
				value = Byte.parseByte(text);
			}
			return deserializer.apply(value);
		}
	}

	/**
	 * Identifiers used by the table files for roles and references.
	 */
	static final String ROLE = "role";
	static final String REFERENCE = "reference";

	private static final Set<Class<?>> STORAGE_CLASSES = Set.of(String.class, int.class, long.class, double.class,
			float.class, short.class, byte.class);

	private static final List<Registration> REGISTRATIONS = new ArrayList<>();
	private static final List<CMDStorageRegistryObserver> OBSERVERS = new ArrayList<>();

	private ColumnMetaDataStorageRegistry() {
		throw new AssertionError("Utility class");
	}

	/**
	 * Registers a column meta data type and tells all observers.
	 *
	 * @param identifier
	 * 		the unique identifier stored with the values
	 * @param metadataType
	 * 		the meta data class (subclasses are stored too)
	 * @param storageClass
	 * 		{@code String.class} or a primitive number class
	 * @param serializer
	 * 		turns meta data into its stored value
	 * @param deserializer
	 * 		turns a stored value into meta data
	 * @throws IllegalArgumentException
	 * 		if the identifier is taken or the storage class is not supported
	 */
	public static synchronized void register(String identifier, Class<? extends ColumnMetaData> metadataType,
											 Class<?> storageClass, Hdf5Serializer serializer,
											 Hdf5Deserializer deserializer) {
		if (ROLE.equals(identifier) || REFERENCE.equals(identifier) || forIdentifier(identifier) != null) {
			throw new IllegalArgumentException("Column meta data identifier already used: " + identifier);
		}
		if (!STORAGE_CLASSES.contains(storageClass)) {
			throw new IllegalArgumentException("Unsupported storage class: " + storageClass);
		}
		REGISTRATIONS.add(new Registration(identifier, metadataType, storageClass, serializer, deserializer));
		for (CMDStorageRegistryObserver observer : OBSERVERS) {
			observer.cmdRegistered(identifier, metadataType, storageClass, serializer, deserializer);
		}
	}

	/**
	 * Adds an observer and tells it about all types registered so far.
	 */
	public static synchronized void addObserver(CMDStorageRegistryObserver observer) {
		OBSERVERS.add(observer);
		for (Registration r : REGISTRATIONS) {
			observer.cmdRegistered(r.identifier, r.type, r.storageClass, r.serializer, r.deserializer);
		}
	}

	/**
	 * @return the first registration for the meta data class, {@code null} if none
	 */
	static synchronized Registration forType(Class<? extends ColumnMetaData> metaDataClass) {
		return REGISTRATIONS.stream().filter(r -> r.type.isAssignableFrom(metaDataClass)).findFirst().orElse(null);
	}

	/**
	 * @return the registration with the identifier, {@code null} if none
	 */
	static synchronized Registration forIdentifier(String identifier) {
		return REGISTRATIONS.stream().filter(r -> r.identifier.equals(identifier)).findFirst().orElse(null);
	}
}
