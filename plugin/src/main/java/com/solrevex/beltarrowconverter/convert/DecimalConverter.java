/*
 * Reads Arrow decimal vectors, both 128-bit and 256-bit, into real columns by turning each value
 * into a double, with nulls becoming NaN. Writing is not offered: canWrite always returns false
 * and writeBatch throws.
 */
package com.solrevex.beltarrowconverter.convert;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.TableBuilder;

import org.apache.arrow.vector.Decimal256Vector;
import org.apache.arrow.vector.DecimalVector;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;

/**
 * Converts a decimal arrow vector into a real SolreVex column.
 * It expects a non dictionary decimal type.
 */
public class DecimalConverter implements Converter {

    @Override
    public boolean canRead(Field field) {
        // Dictionary-encoded decimals are left to other converters.
        return field.getType() instanceof ArrowType.Decimal && field.getDictionary() == null;
    }

    @Override
    public boolean canWrite(Column col, Field field) {
        return false;
    }

    @Override
    public void readBatch(FieldVector vec, TableBuilder tableBuilder, String[] dictionary) {
        NumericBuffer realBuffer = Buffers.realBuffer(vec.getValueCount(), false);
        if (vec instanceof DecimalVector) {
            DecimalVector vector = (DecimalVector) vec;
            for (int i = 0; i < vector.getValueCount(); i++) {
                if (!vector.isNull(i)) {
                    // getObjectNotNull yields a BigDecimal, and its doubleValue rounds to the
                    // nearest double, so digits beyond double precision are lost and magnitudes
                    // past the double range become infinity.
                    realBuffer.set(i, vector.getObjectNotNull(i).doubleValue());
                } else {
                    // NaN is the missing-value marker in the real buffer.
                    realBuffer.set(i, Double.NaN);
                }
            }
        } else if (vec instanceof Decimal256Vector) {
            // The 256-bit vector is a separate class, so the same loop is repeated for it.
            Decimal256Vector vector = (Decimal256Vector) vec;
            for (int i = 0; i < vector.getValueCount(); i++) {
                if (!vector.isNull(i)) {
                    realBuffer.set(i, vector.getObjectNotNull(i).doubleValue());
                } else {
                    realBuffer.set(i, Double.NaN);
                }
            }
        }


        tableBuilder.add(vec.getField().getName(), realBuffer.toColumn());
    }

    @Override
    public void writeBatch(Column col, FieldVector vec, int offset, int nRows) {
        throw new UnsupportedOperationException(String.format("%s converter doesn't support write operation", this.getClass().getName()));
    }

}
