/*
 * Mirrors column-metadata registrations from the HDF5 storage registry into the Arrow converter
 * registry. Once register() has attached an observer, each registration the registry reports
 * produces one converter. That converter is built from the same identifier, metadata type, storage
 * class, serializer and deserializer. Writing turns the serialized value into text, and reading
 * parses that text back according to the storage class before deserializing.
 */
package com.lanveto.ai.pel.util;

import com.solrevex.belt.util.ColumnMetaData;
import com.solrevex.beltarrowconverter.metadata.MetaDataConverter;
import com.solrevex.beltarrowconverter.metadata.MetaDataConverterRegistry;
import com.solrevex.storage.hdf5.ColumnMetaDataStorageRegistry;

import java.util.Objects;

/**
 * Observes changes to {@link ColumnMetaDataStorageRegistry} and ensures metadata converters for the Arrow format
 * are automatically updated.
 */
public final class ArrowCMDStorageRegistryObserver implements ColumnMetaDataStorageRegistry.CMDStorageRegistryObserver {

	/**
	 * Register an {@link ArrowCMDStorageRegistryObserver} to keep subsequent converter registry updates in sync.
	 */
	public static void register() {
		ColumnMetaDataStorageRegistry.addObserver(new ArrowCMDStorageRegistryObserver());
	}

	@Override
	public void cmdRegistered(String identifier, Class<? extends ColumnMetaData> metadataType, Class<?> storageClass, ColumnMetaDataStorageRegistry.Hdf5Serializer serializer, ColumnMetaDataStorageRegistry.Hdf5Deserializer deserializer) {
		// The anonymous converter captures the registration's arguments. canRead needs an exact
		// identifier match, while canWrite also accepts subclasses of the registered metadata
		// type.
		MetaDataConverterRegistry.INSTANCE.register(new MetaDataConverter() {
			@Override
			public boolean canRead(String identifierToTest) {
				return identifier.equals(identifierToTest);
			}

			@Override
			public boolean canWrite(Class<? extends ColumnMetaData> metaDataClass) {
				return metadataType.isAssignableFrom(metaDataClass);
			}

			@Override
			public ColumnMetaData read(String value) {
				return deserializeTypeDependent(storageClass, deserializer, value);
			}

			@Override
			public IdentifierAndValue write(ColumnMetaData metaData) {
				// Objects.toString turns the serialized value into text, so a null result is
				// stored as "null".
				Object applied = serializer.apply(metaData);
				return new IdentifierAndValue(identifier, Objects.toString(applied));
			}
		});
	}

	/**
	 * Reverses write's text conversion. String storage passes the text straight through, while a
	 * primitive numeric class parses it first: int.class with "42" hands Integer 42 to the
	 * deserializer. Wrapper classes such as Integer.class match no branch and throw
	 * IllegalArgumentException, and unparsable text throws NumberFormatException.
	 */
	private static ColumnMetaData deserializeTypeDependent(Class<?> storageType, ColumnMetaDataStorageRegistry.Hdf5Deserializer mdDeserializer, String value) {
		if (storageType == String.class) {
			return mdDeserializer.apply(value);
		}
		Object numberValue;
		if (storageType == int.class) {
			numberValue = Integer.parseInt(value);
		} else if (storageType == long.class) {
			numberValue = Long.parseLong(value);
		} else if (storageType == double.class) {
			numberValue = Double.parseDouble(value);
		} else if (storageType == float.class) {
			numberValue = Float.parseFloat(value);
		} else if (storageType == short.class) {
			numberValue = Short.parseShort(value);
		} else if (storageType == byte.class) {
			numberValue = Byte.parseByte(value);
		} else {
			throw new IllegalArgumentException("Unsupported number type: " + storageType);
		}
		return mdDeserializer.apply(numberValue);
	}

	/**
	 * Private constructor to avoid accidental directly creating instances of this class.
	 */
	private ArrowCMDStorageRegistryObserver() {
		super();
	}

}
