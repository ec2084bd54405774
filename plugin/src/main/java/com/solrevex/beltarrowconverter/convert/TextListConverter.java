/*
 * Converts between Arrow list vectors with Utf8 children and text list columns. canRead accepts
 * such lists unless their "rm_type" metadata says TEXT_SET, which TextSetConverter claims instead.
 * readBatch turns each list entry into a TextList. writeBatch writes each TextList as one list
 * entry, appending its strings in order to the list's VarChar child vector.
 */
package com.solrevex.beltarrowconverter.convert;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.ObjectBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.column.type.TextList;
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
 * Converter for lists of text.
 *
 */
public class TextListConverter implements Converter {

	@Override
	public boolean canRead(Field field) {
		return field.getType() instanceof ArrowType.List && Converter.isFieldChildType(field, ArrowType.Utf8.class) &&
				!Column.TypeId.TEXT_SET.toString().equals(field.getMetadata().get("rm_type"));
	}

	@Override
	public boolean canWrite(Column col, Field field) {
		return ColumnType.TEXTLIST.equals(col.type());
	}

	@Override
	public void readBatch(FieldVector vec, TableBuilder tableBuilder, String[] dictionary) {
		ListVector v = (ListVector) vec;
		ObjectBuffer<TextList> b =
				Buffers.textlistBuffer(v.getValueCount());

		for(int i = 0; i < v.getValueCount(); i++) {
			TextList t;
			// getObject gives the entry's elements as Text objects, or null for a null entry, and
			// that null is stored as a null TextList.
			ArrayList<Text> elements = (ArrayList<Text>) v.getObject(i);
			if (elements != null) {
				t = new TextList(elements.stream().map(Text::toString).collect(Collectors.toList()));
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
		ObjectReader<TextList> reader = Readers.objectReader(col, TextList.class);
		// addOrGetVector reuses an existing VarChar child or creates one, so the list vector
		// always has a child to append to.
		VarCharVector nVector = (VarCharVector) v.addOrGetVector(FieldType
				.nullable(Types.MinorType.VARCHAR.getType())).getVector();

		// This is a running child index shared by all rows, because the elements of every row sit
		// one after another. For example, rows ["a","b"] and ["c"] put a, b and c at child indices
		// 0, 1 and 2.
		int nVectorIndex = 0;
		Text t = new Text();
		reader.setPosition(offset - 1);
		for (int j = 0; j < nRows; j++) {
			TextList rawValue = reader.read();
			if (rawValue == null) {
				// A null row is marked null without opening an entry, so it takes no child slots.
				v.setNull(j);
			} else {
				// startNewValue opens entry j at the current end offset, and endValue(j, i) closes
				// it with i elements. For ["a","b"], i is 2.
				v.startNewValue(j);
				int i = 0;
				for (String value : rawValue) {
					t.set(value);
					// setSafe grows the child buffers as needed, since the total element count is
					// only known after all rows are read.
					nVector.setSafe(nVectorIndex++, t);
					++i;
				}
				v.endValue(j, i);
			}
		}
	}

}
