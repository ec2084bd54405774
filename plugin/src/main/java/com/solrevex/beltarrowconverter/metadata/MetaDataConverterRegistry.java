package com.solrevex.beltarrowconverter.metadata;

import com.solrevex.belt.util.ColumnMetaData;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder for {@link MetaDataConverter MetaDataConverters}. Converters may be registered and then discovered for use.
 */
public enum MetaDataConverterRegistry {

	/**
	 * The singleton instance.
	 */
	INSTANCE;

	// does not use ServiceLoader
	// implementations must register themselves

	private final List<MetaDataConverter> converters = new ArrayList<>();

	/**
	 * Registers the given converter.
	 */
	public void register(MetaDataConverter converter) {
		// There is no duplicate check. Registration order sets lookup priority, because both
		// lookups return the first converter that matches.
		converters.add(converter);
	}

	/**
	 * Unregister the given converter.
	 */
	public boolean unregister(MetaDataConverter converter) {
		// Removes one occurrence, matched by equals, and returns false if the converter was not
		// registered.
		return converters.remove(converter);
	}


	/**
	 * Returns the first converter that {@link MetaDataConverter#canRead(String) can read}. Can return {@code null} if
	 * none match.
	 */
	public MetaDataConverter getReadConverter(String identifier) {
		for (MetaDataConverter converter : converters) {
			if (converter.canRead(identifier)) {
				return converter;
			}
		}
		// A missing match gives null, not an exception, so callers must check.
		return null;
	}

	/**
	 * Returns the first converter that {@link MetaDataConverter#canWrite(Class) can write}. Can return {@code null} if
	 * none match.
	 */
	public MetaDataConverter getWriteConverter(Class<? extends ColumnMetaData> metaDataClass) {
		for (MetaDataConverter converter : converters) {
			if (converter.canWrite(metaDataClass)) {
				return converter;
			}
		}
		return null;
	}

}
