/*
 * Turns an Arrow null-type vector into a text column of the same length and offers no write path:
 * canWrite always returns false and writeBatch throws UnsupportedOperationException.
 */
package com.solrevex.beltarrowconverter.convert;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.ObjectBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.TableBuilder;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.NullVector;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;

/**
 * Converts a null arrow vector into an empty text column.
 */
public class NullConverter implements Converter {

    @Override
    public boolean canRead(Field field) {
        // Matches any null-typed field, whatever its dictionary or metadata.
        return field.getType() instanceof ArrowType.Null;
    }

    @Override
    public boolean canWrite(Column col, Field field) {
        return false;
    }

    @Override
    public void readBatch(FieldVector vec, TableBuilder tableBuilder, String[] dictionary) {
        NullVector vector = (NullVector) vec;
        // No values are set, so the column gets the vector's row count and holds, in each slot,
        // whatever the fresh buffer starts with.
        ObjectBuffer<String> textBuffer = Buffers.textBuffer(vector.getValueCount());
        tableBuilder.add(vector.getField().getName(), textBuffer.toColumn());
    }

    @Override
    public void writeBatch(Column col, FieldVector vec, int offset, int nRows) {
        throw new UnsupportedOperationException(String.format("%s converter doesn't support write operation", this.getClass().getName()));
    }

}
