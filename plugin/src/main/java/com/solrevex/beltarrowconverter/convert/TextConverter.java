/*
 * Moves UTF-8 strings between Arrow VarCharVector batches and text columns. canRead accepts Utf8
 * fields, and the readTextAsNominal flag narrows this to fields whose "rm_type" metadata names
 * TEXT. readBatch decodes a whole vector into a text buffer and adds it to the table builder.
 * writeBatch fills a vector from a window of a column that starts at offset.
 */
package com.solrevex.beltarrowconverter.convert;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.ObjectBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.reader.ObjectReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.belt.table.TableBuilder;

import java.nio.charset.StandardCharsets;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.util.Text;

/**
 * Converts text columns/vectors.
 */
public class TextConverter implements Converter {

	private final boolean readTextAsNominal;

	/**
	 * @param readTextAsNominal
	 * 		if set, only utf8 fields whose metadata marks them as TEXT are read as text columns
	 */
	public TextConverter(boolean readTextAsNominal) {
		this.readTextAsNominal = readTextAsNominal;
	}

	@Override
	public boolean canRead(Field field) {
		// With the flag off, any Utf8 field qualifies. With it on, a Utf8 field without "rm_type"
		// is refused here, and TextToNominalConverter accepts that case when it is given the same
		// flag.
		return field.getType() instanceof ArrowType.Utf8 && (!readTextAsNominal || Column.TypeId.TEXT
				.toString()
				.equals(field.getMetadata().get("rm_type")));
	}

	@Override
	public boolean canWrite(Column col, Field field) {
		// Nominal columns are written through this converter too, but only when the target field
		// type is exactly Utf8.
		return ColumnType.TEXT.equals(col.type())
				|| (ColumnType.NOMINAL.equals(col.type()) && field.getType().equals(new ArrowType.Utf8()));
	}

	@Override
	public void readBatch(FieldVector vec, TableBuilder tableBuilder, String[] dictionary) {
		VarCharVector v = (VarCharVector) vec;
		ObjectBuffer<String> b =
				Buffers.textBuffer(v.getValueCount());
		for (int i = 0; i < v.getValueCount(); i++) {
			if (!v.isNull(i)) {
				// The raw bytes of each non-null entry are decoded as UTF-8. Null entries get no
				// set call.
				b.set(i, new String(v.get(i), StandardCharsets.UTF_8));
			}
		}
		tableBuilder.add(v.getField().getName(), b.toColumn());
	}

	@Override
	public void writeBatch(Column col, FieldVector vec, int offset, int nRows) {
		VarCharVector v = (VarCharVector) vec;
		ObjectReader<String> columnReader = Readers.objectReader(col, String.class);
		// One Text instance is reused for every row, so no new object is made per value.
		Text t = new Text();
		// Positioning at offset - 1 makes the first read() return row offset, which is written at
		// vector index 0.
		columnReader.setPosition(offset - 1);
		for (int j = 0; j < nRows; j++) {
			String value = columnReader.read();
			// Null values are skipped, so their vector slot is never set. set does not grow the
			// buffers, so the vector needs room for nRows values beforehand.
			if (value != null) {
				t.set(value);
				v.set(j, t);
			}
		}
	}

}
