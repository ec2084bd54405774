package com.solrevex.beltarrowconverter.convert;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnIO;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.column.io.NominalColumnBuilder;
import com.solrevex.belt.reader.CategoricalReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.belt.table.TableBuilder;

import java.nio.ByteBuffer;
import java.util.LinkedHashSet;

import org.apache.arrow.vector.BitVector;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;

/**
 * Converter between boolean nominal columns and BitVector.
 */
public class BoolConverter implements Converter {

	/**
	 * Upper bound on the bytes collected before each hand-off to the column builder.
	 */
	private static final int BYTE_BUFFER_SIZE = 1024;

	@Override
	public boolean canRead(Field field) {
		return field.getType() instanceof ArrowType.Bool && field.getDictionary() == null;
	}

	@Override
	public boolean canWrite(Column col, Field field) {
		return ColumnType.NOMINAL.equals(col.type()) && field.getType() instanceof ArrowType.Bool;
	}

	@Override
	public void readBatch(FieldVector vec, TableBuilder tableBuilder, String[] dictionary) {
		BitVector vector = (BitVector) vec;

		// Insertion order fixes the category indices: 0 is missing, 1 is False and 2 is True.
		final LinkedHashSet<String> dictionarySet = new LinkedHashSet<>();
		// Null value needs to be first by convention
		dictionarySet.add(null);
		// And the other values need to be false then true
		dictionarySet.add("False");
		dictionarySet.add("True");

		final NominalColumnBuilder columnBuilder = ColumnIO.readNominal(dictionarySet, vector.getValueCount());

		// Capped by the row count, so small vectors allocate only what they need. With zero rows
		// this is 0, and the loop never runs.
		int bufferSize = Math.min(BYTE_BUFFER_SIZE, vector.getValueCount());
		byte[] buffer = new byte[bufferSize];
		ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
		for (int i = 0; i < vector.getValueCount(); i++) {
			if (!vector.isNull(i)) {
				// Bit 0 maps to index 1 (False), bit 1 maps to index 2 (True), and null maps to
				// index 0.
				byteBuffer.put((byte) (vector.get(i) + 1));
			} else {
				byteBuffer.put((byte) 0);
			}
			// Flushes whenever the buffer is full. With 2,500 rows and size 1,024 it flushes after
			// rows 1,024 and 2,048, and the check after the loop flushes the last 452.
			if (i % bufferSize == bufferSize - 1) {
				byteBuffer.flip();
				columnBuilder.putBytes(byteBuffer);
				byteBuffer.clear();
			}
		}
		// The row count is checked first, so a zero buffer size never reaches the modulo.
		if (vector.getValueCount() > 0 && vector.getValueCount() % bufferSize != 0) {
			byteBuffer.flip();
			columnBuilder.putBytes(byteBuffer);
		}
		// Index 2, True, is the positive value.
		tableBuilder.add(vector.getField().getName(), columnBuilder.toBooleanColumn(2));
	}

	@Override
	public void writeBatch(Column col, FieldVector vec, int offset, int nRows) {
		final BitVector vector = (BitVector) vec;
		final CategoricalReader reader = Readers.categoricalReader(col);
		// Position the reader so that the next read returns the row at offset
		reader.setPosition(offset - 1);
		for (int i = 0; i < nRows; i++) {
			int rawValue = reader.read();
			// Raw value 0 is missing, 1 is false and 2 is true
			int isSet = rawValue == 0 ? 0 : 1;
			// Missing rows are written with isSet 0. The value -1 is passed but not marked as set.
			vector.set(i, isSet, rawValue - 1);
		}
	}
}
