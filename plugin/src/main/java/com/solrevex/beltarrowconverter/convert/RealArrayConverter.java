/*
 * Converts Arrow list vectors of floating-point values into real-array columns, and writes
 * real-array columns back as lists of doubles. Reading turns each list into a double array.
 * Writing lays every row's elements end to end in one child double vector, while the list vector
 * records where each row starts and ends. Null lists map to null arrays in both directions.
 */
package com.solrevex.beltarrowconverter.convert;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.ObjectBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.column.type.RealArray;
import com.solrevex.belt.reader.ObjectReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.belt.table.TableBuilder;

import java.util.ArrayList;
import java.util.PrimitiveIterator;
import java.util.function.DoubleConsumer;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.Float8Vector;
import org.apache.arrow.vector.complex.ListVector;
import org.apache.arrow.vector.types.FloatingPointPrecision;
import org.apache.arrow.vector.types.Types;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;

/**
 * Converts a Real Array Arrow vector into Real Array SolreVex column.
 * It expects a list of real types.
 */
public class RealArrayConverter implements Converter {


    @Override
    public boolean canRead(Field field) {
        // The double-precision instance only supplies its class, ArrowType.FloatingPoint, so the
        // value passed for the child check carries no precision.
        return field.getType() instanceof ArrowType.List && Converter.isFieldChildType(field, new ArrowType.FloatingPoint(FloatingPointPrecision.DOUBLE).getClass());
    }

    @Override
    public boolean canWrite(Column col, Field field) {
        // Only the column type is checked; writeBatch then casts as if the field were a list of
        // doubles.
        return ColumnType.REALARRAY.equals(col.type());
    }

    @Override
    public void readBatch(FieldVector vec, TableBuilder tableBuilder, String[] dictionary) {
        ListVector vector = (ListVector) vec;
        ObjectBuffer<RealArray> realArrayBuffer = Buffers.realarrayBuffer(vector.getValueCount());
        for (int i = 0; i < vector.getValueCount(); i++) {
            // getObject returns the row's elements as a list, or null for a null row; each element
            // is widened to double through doubleValue.
            ArrayList<? extends Number> elements = (ArrayList) vector.getObject(i);
            RealArray r;
            if (elements != null) {
                r = new RealArray(elements.stream().mapToDouble(Number::doubleValue).toArray());
            } else {
                r = null;
            }
            realArrayBuffer.set(i, r);
        }
        tableBuilder.add(vector.getField().getName(), realArrayBuffer.toColumn());
    }

    @Override
    public void writeBatch(Column col, FieldVector vec, int offset, int nRows) {
        ListVector vector = (ListVector) vec;
        ObjectReader<RealArray> reader = Readers.objectReader(col, RealArray.class);
        // addOrGetVector returns the existing child or adds a nullable FLOAT8 child, and the cast
        // then requires that child to be a double vector.
        Float8Vector floatVector = (Float8Vector) vector.addOrGetVector(FieldType.nullable(Types.MinorType.FLOAT8.getType())).getVector();
        // A running position in the child vector across all rows, starting at 0 for this batch, so
        // row boundaries are flat child offsets.
        int elementIndex = 0;
        reader.setPosition(offset - 1);
        for (int i = 0; i < nRows; i++) {
            RealArray value = reader.read();
            if (value == null) {
                vector.setNull(i);
            } else {
                // startNewValue marks the row's start at the child's current end, and endValue
                // closes the row with its element count; rows [1.0, 2.0], null, [3.0] put 1.0,
                // 2.0, 3.0 at child positions 0 to 2, with row 0 covering 0 to 1 and row 2
                // covering 2.
                vector.startNewValue(i);
                int elementCount = 0;
                PrimitiveIterator<Double, DoubleConsumer> j = value.iterator();
                while (j.hasNext()) {
                    // setSafe grows the child vector as needed, since the total element count is
                    // not known ahead of time.
                    floatVector.setSafe(elementIndex, j.next());
                    elementIndex++;
                    elementCount++;
                }
                vector.endValue(i, elementCount);
            }
        }
    }

}
