/*
 * Reads Arrow binary vectors into Belt nominal columns by decoding each non-null entry as UTF-8
 * text. Writing is refused, and canWrite always returns false, so Converters.writeBatch never
 * selects this converter.
 */
package com.solrevex.beltarrowconverter.convert;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.NominalBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.TableBuilder;

import java.nio.charset.StandardCharsets;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.VarBinaryVector;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;

/**
 * Converter for VarBinary vectors.
 * Read-only.
 */
public class BinaryConverter implements Converter {

	@Override
	public boolean canRead(Field field) {
		// The cast to VarBinaryVector in readBatch relies on this check matching only the Binary
		// Arrow type.
		return field.getType() instanceof ArrowType.Binary;
	}

	@Override
	public boolean canWrite(Column col, Field field) {
		return false;
	}

	@Override
	public void readBatch(FieldVector vec, TableBuilder tableBuilder, String[] dictionary) {
		VarBinaryVector vector = (VarBinaryVector) vec;

		NominalBuffer nominalBuffer = Buffers.nominalBuffer(vector.getValueCount());
		for (int i = 0; i < vector.getValueCount(); i++) {
			// Null entries are skipped, so those positions keep the buffer's initial value.
			if (!vector.isNull(i)) {
				nominalBuffer.set(i, new String(vector.get(i), StandardCharsets.UTF_8));
			}
		}
		// The column is added under the Arrow field's name, one column per vector.
		tableBuilder.add(vector.getField().getName(), nominalBuffer.toColumn());
	}

	@Override
	public void writeBatch(Column col, FieldVector vec, int offset, int nRows) {
		throw new UnsupportedOperationException(String.format("%s converter doesn't support write operation", getClass().getName()));
	}
}
