/*
 * Converts non-dictionary Arrow integer vectors of any width into 53-bit integer columns, and
 * writes such columns back into 64-bit Arrow integer vectors. Missing values travel as Arrow nulls
 * on the Arrow side and as NaN on the column side. Writing rounds each double to the nearest long.
 */
package com.solrevex.beltarrowconverter.convert;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.reader.NumericReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.belt.table.TableBuilder;

import org.apache.arrow.vector.BaseIntVector;
import org.apache.arrow.vector.BigIntVector;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.types.Types;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;

/**
 * Converts an integer arrow vector into an integer SolreVex column.
 * It expects a non dictionary arrow-type, for general types check {@link IntNominalConverter}.
 */
public class IntConverter implements Converter {

    @Override
    public boolean canRead(Field field) {
        // Dictionary-encoded integers go to IntNominalConverter instead, which requires a
        // dictionary to be present.
        return field.getType() instanceof ArrowType.Int && field.getDictionary() == null;
    }

    @Override
    public boolean canWrite(Column col, Field field) {
        // Only a FLOAT8 field is excluded; any other field type passes this check, and writeBatch
        // then accepts only a BigIntVector.
        return ColumnType.INTEGER_53_BIT.equals(col.type()) && !field.getType().equals(Types.MinorType.FLOAT8.getType());
    }

    @Override
    public void readBatch(FieldVector vec, TableBuilder tableBuilder, String[] dictionary) {
        if(vec instanceof BaseIntVector) {
            BaseIntVector vector = (BaseIntVector) vec;
            // BaseIntVector covers every integer width through getValueAsLong, so one loop serves
            // them all.
            NumericBuffer intBuffer = Buffers.integer53BitBuffer(vector.getValueCount(), false);

            for (int i = 0; i < vector.getValueCount(); i++) {
                if (!vector.isNull(i)) {
                    intBuffer.set(i, vector.getValueAsLong(i));
                } else {
                    // NaN marks a missing value in the numeric buffer.
                    intBuffer.set(i, Double.NaN);
                }
            }

            tableBuilder.add(vector.getField().getName(), intBuffer.toColumn());
        } else {
            throw new IllegalArgumentException("Vector must be an instance of BaseIntVector");
        }

    }

    @Override
    public void writeBatch(Column col, FieldVector vec, int offset, int nRows) {
        // Only 64-bit vectors are written; any other vector type raises IllegalArgumentException.
        if (vec instanceof BigIntVector) {
            BigIntVector vector = (BigIntVector) vec;
            NumericReader reader = Readers.numericReader(col);
            // Positioned one before offset so the reads start at column row offset, while results
            // go to vector slots starting at 0.
            reader.setPosition(offset - 1);
            for (int i = 0; i < nRows; i++) {
                double rawValue = reader.read();
                int isSet = Double.isNaN(rawValue) ? 0 : 1;
                //if the value is NaN we set the arrow field to null
                long intValue = Math.round(rawValue);
                // set does not grow the vector, so capacity for nRows values must already exist.
                vector.set(i, isSet, intValue);
            }
        } else {
            throw new IllegalArgumentException("Vector must be an instance of BaseIntVector");
        }
    }
}
