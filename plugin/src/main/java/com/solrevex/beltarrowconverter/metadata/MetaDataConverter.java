package com.solrevex.beltarrowconverter.metadata;

import com.solrevex.belt.util.ColumnMetaData;

/**
 * Converts column meta data to and from the text stored in the field meta data of an Arrow schema. The Arrow key is
 * {@code rm_} followed by the converter's identifier.
 */
public interface MetaDataConverter {

	/**
	 * @param identifier the identifier read from Arrow (without the {@code rm_} prefix)
	 * @return whether this converter reads meta data with this identifier
	 */
	boolean canRead(String identifier);

	/**
	 * @param metaDataClass the class of the meta data to write
	 * @return whether this converter writes meta data of this class
	 */
	boolean canWrite(Class<? extends ColumnMetaData> metaDataClass);

	/**
	 * @param value the stored text
	 * @return the meta data
	 */
	ColumnMetaData read(String value);

	/**
	 * @param metaData the meta data to write
	 * @return the identifier and the text to store
	 */
	IdentifierAndValue write(ColumnMetaData metaData);

	/**
	 * Identifier and text value of written meta data.
	 */
	final class IdentifierAndValue {

		private final String identifier;
		private final String value;

		public IdentifierAndValue(String identifier, String value) {
			this.identifier = identifier;
			this.value = value;
		}

		public String getIdentifier() {
			return identifier;
		}

		public String getValue() {
			return value;
		}
	}
}
