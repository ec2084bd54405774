package com.solrevex.beltarrowconverter.convert;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.TableBuilder;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;

/**
 * Converts one Arrow field vector to a Belt column and back. Converters uses the first
 * implementation whose canRead or canWrite accepts.
 */
public interface Converter {

	/**
	 * Returns {@code true} if reading from the {@code field}'s {@link org.apache.arrow.vector.FieldVector field vector}
	 * is supported by this converter; {@code false} otherwise.
	 * <p>
	 * Analyses the field's type and dictionary to check if it is supported
	 *
	 * @param field
	 * 		field
	 * @return true if operation is supported
	 */
	boolean canRead(Field field);

	/**
	 * Returns {@code true} if writing the {@code col} to the {@code field}'s {@link org.apache.arrow.vector.FieldVector field vector}
	 * is supported by this converter; {@code false} otherwise.
	 * <p>
	 * Analyses the field's type and dictionary to check if it is supported
	 *
	 * @param col
	 * 		the column to write
	 * @param field
	 * 		field
	 * @return true if operation is supported
	 */
	boolean canWrite(Column col, Field field);

	/**
	 * The conversion method. Adds the read column to the given table builder.
	 *
	 * @param vec
	 * 		the vector to read from
	 * @param tableBuilder
	 * 		the table builder to write to
	 * @param dictionary
	 * 		the nominal dictionary to apply to the column. Can be null.
	 */
	void readBatch(FieldVector vec, TableBuilder tableBuilder, String[] dictionary);

	/**
	 * The conversion method. It writes the given {@code col} to the underlying {@code vec}.
	 *
	 * @param col
	 * 		the column to write from
	 * @param vec
	 * 		the vector to write to
	 * @param offset
	 * 		the offset to the {@code col} to start writing from
	 * @param nRows
	 * 		the number of rows to write
	 */
	void writeBatch(Column col, FieldVector vec, int offset, int nRows);

	/**
	 * Returns whether the first child of the supplied field is a type of the supplied class
	 */
	static boolean isFieldChildType(Field field, Class<? extends ArrowType> typeClazz) {
		// Fields without children never match.
		if (field.getChildren() == null || field.getChildren().isEmpty()) {
			return false;
		}

		// Only the first child is inspected.
		ArrowType childType = field.getChildren().get(0).getFieldType().getType();
		return typeClazz.isAssignableFrom(childType.getClass());
	}
}
