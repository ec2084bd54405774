/*
 * Handles Arrow lists of Utf8 whose "rm_type" metadata is TEXT_SET, the exact complement of the
 * list converter's canRead. Reading builds a TextSet from each entry's strings, and writing emits
 * each TextSet column value as an Arrow list entry. On writing, the elements of all rows go into
 * one VarChar child vector through a single running index, and each row's entry spans the elements
 * it added.
 */
package com.solrevex.beltarrowconverter.convert;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.ObjectBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.column.type.TextSet;
import com.solrevex.belt.reader.ObjectReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.belt.table.TableBuilder;

import java.util.ArrayList;
import java.util.stream.Collectors;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.complex.ListVector;
import org.apache.arrow.vector.types.Types;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;
import org.apache.arrow.vector.util.Text;

/**
 * Converter for text sets (Arrow lists of text marked as TEXT_SET to TextSet in SolreVex)
 *
 */
public class TextSetConverter implements Converter {

	@Override
	public boolean canRead(Field field) {
		return field.getType() instanceof ArrowType.List && Converter.isFieldChildType(field, ArrowType.Utf8.class) &&
				Column.TypeId.TEXT_SET.toString().equals(field.getMetadata().get("rm_type"));
	}

	@Override
	public boolean canWrite(Column col, Field field) {
		return ColumnType.TEXTSET.equals(col.type());
	}

	@Override
	public void readBatch(FieldVector vec, TableBuilder tableBuilder, String[] dictionary) {
		ListVector v = (ListVector) vec;
		ObjectBuffer<TextSet> b =
				Buffers.textsetBuffer(v.getValueCount());

		for(int i = 0; i < v.getValueCount(); i++) {
			TextSet t;
			// A null entry comes back as null from getObject and stays null in the buffer.
			// Otherwise its Text elements are converted to Strings in vector order.
			ArrayList<Text> elements = (ArrayList<Text>) v.getObject(i);
			if (elements != null) {
				t = new TextSet(elements.stream().map(Text::toString).collect(Collectors.toList()));
			} else {
				t = null;
			}
			b.set(i, t);
		}
		tableBuilder.add(v.getField().getName(), b.toColumn());
	}

	@Override
	public void writeBatch(Column col, FieldVector vec, int offset, int nRows) {
		ListVector v = (ListVector) vec;
		ObjectReader<TextSet> reader = Readers.objectReader(col, TextSet.class);
		// The VarChar child is created on first use or reused, and it holds the elements of every
		// row in the batch.
		VarCharVector nVector = (VarCharVector) v.addOrGetVector(FieldType
				.nullable(Types.MinorType.VARCHAR.getType())).getVector();

		// This counts child slots across rows, not within one row. Two sets of sizes 3 and 1 take
		// slots 0 to 2 and 3.
		int nVectorIndex = 0;
		Text t = new Text();
		// Positioning one before offset makes the first read() return row offset.
		reader.setPosition(offset - 1);
		for (int j = 0; j < nRows; j++) {
			TextSet rawValue = reader.read();
			if (rawValue == null) {
				// A null set becomes a null list entry and consumes no child slots.
				v.setNull(j);
			} else {
				v.startNewValue(j);
				int i = 0;
				// Elements are written in the TextSet's iteration order, and i counts them so that
				// endValue can record the entry length.
				for (String value : rawValue) {
					t.set(value);
					// setSafe reallocates when needed, because the child's total size depends on
					// all sets in the batch.
					nVector.setSafe(nVectorIndex++, t);
					++i;
				}
				v.endValue(j, i);
			}
		}
	}

}
