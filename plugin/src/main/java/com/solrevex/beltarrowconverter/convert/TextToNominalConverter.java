/*
 * Reads Utf8 vectors into nominal columns and cannot write: canWrite returns false and writeBatch
 * throws. A field is readable when its "rm_type" metadata is NOMINAL. It is also readable when it
 * has no "rm_type" and readTextAsNominal is set.
 */
package com.solrevex.beltarrowconverter.convert;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.NominalBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.TableBuilder;

import java.nio.charset.StandardCharsets;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;

/**
 * Converts text to nominal column.
 */
public class TextToNominalConverter implements Converter {

	private final boolean readTextAsNominal;

	/**
	 *
	 * @param readTextAsNominal
	 * 		transform text columns to nominal columns
	 */
	public TextToNominalConverter(boolean readTextAsNominal) {
		this.readTextAsNominal = readTextAsNominal;
	}

	@Override
	public boolean canRead(Field field) {
		return field.getType() instanceof ArrowType.Utf8 && compatibleRMType(field, readTextAsNominal);
	}

	@Override
	public boolean canWrite(Column col, Field field) {
		// The converter is never chosen for writing, so writeBatch is not reached through
		// canWrite.
		return false;
	}

	@Override
	public void readBatch(FieldVector fieldVector, TableBuilder tableBuilder, String[] dictionary) {
		VarCharVector v = (VarCharVector) fieldVector;
		NominalBuffer b =
				Buffers.nominalBuffer(v.getValueCount());
		for (int i = 0; i < v.getValueCount(); i++) {
			if (!v.isNull(i)) {
				// Each non-null entry is decoded as UTF-8 and stored as a nominal value.
				b.set(i, new String(v.get(i), StandardCharsets.UTF_8));
			} else {
				// Null entries are stored as null explicitly, unlike the text converter, which
				// skips them.
				b.set(i, null);
			}
		}
		tableBuilder.add(v.getField().getName(), b.toColumn());
	}

	@Override
	public void writeBatch(Column col, FieldVector vec, int offset, int nRows) {
		throw new UnsupportedOperationException(
				String.format("%s converter doesn't support write operation", this.getClass().getName()));
	}

	/**
	 * For example, with the flag on and no "rm_type" this returns true. With "rm_type" set to TEXT
	 * it returns false whatever the flag is.
	 */
	private static boolean compatibleRMType(Field field, boolean readTextAsNominal) {
		String rmType = field.getMetadata().get("rm_type");
		return Column.TypeId.NOMINAL.toString().equals(rmType) || (readTextAsNominal && rmType == null);
	}

}
