/*
 * Moves data between Arrow floating-point vectors and numeric columns. readBatch widens half,
 * single or double values to double and builds a real column, or a 53-bit integer column when the
 * field's "rm_type" metadata names that type. writeBatch writes real or 53-bit integer columns
 * into double vectors. NaN stands for a missing value on the column side and for null on the Arrow
 * side.
 */
package com.solrevex.beltarrowconverter.convert;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.reader.NumericReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.belt.table.TableBuilder;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.Float8Vector;
import org.apache.arrow.vector.FloatingPointVector;
import org.apache.arrow.vector.types.FloatingPointPrecision;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;

/**
 * Converts a floating point arrow vector into a SolreVex column of type {@link com.solrevex.belt.column.ColumnType#REAL},
 * or of type {@link com.solrevex.belt.column.ColumnType#INTEGER_53_BIT} if the field metadata says so.
 * It expects a floating point type.
 * Expects either:
 * <ul>
 *     <li>An arrow field type of {@link FloatingPointPrecision#DOUBLE}</li>
 *     <li>An arrow field type of {@link FloatingPointPrecision#SINGLE}</li>
 *     <li>An arrow field type of {@link FloatingPointPrecision#HALF}</li>
 * </ul>
 */
public class RealConverter implements Converter {

    /**
     * These instances serve only for equality checks against a field's type, and
     * ArrowType.FloatingPoint equality compares the precision.
     */
    private static final ArrowType.FloatingPoint FLOATING_POINT_DOUBLE = new ArrowType.FloatingPoint(FloatingPointPrecision.DOUBLE);
    private static final ArrowType.FloatingPoint FLOATING_POINT_SINGLE = new ArrowType.FloatingPoint(FloatingPointPrecision.SINGLE);
    private static final ArrowType.FloatingPoint FLOATING_POINT_HALF = new ArrowType.FloatingPoint(FloatingPointPrecision.HALF);

    @Override
    public boolean canRead(Field field) {
        // Only these three precisions are accepted.
        return FLOATING_POINT_DOUBLE.equals(field.getType()) || FLOATING_POINT_SINGLE.equals(field.getType()) || FLOATING_POINT_HALF.equals(field.getType());
    }

    @Override
    public boolean canWrite(Column col, Field field) {
        // && binds tighter than ||, so a REAL column matches any field, while an INTEGER_53_BIT
        // column matches only a double field.
        return ColumnType.REAL.equals(col.type()) || ColumnType.INTEGER_53_BIT.equals(col.type()) && field.getType().equals(FLOATING_POINT_DOUBLE);
    }

    @Override
    public void readBatch(FieldVector vec, TableBuilder tableBuilder, String[] dictionary) {
        FloatingPointVector vector = (FloatingPointVector) vec;
        NumericBuffer numericBuffer;
        // The metadata value is compared with the string form of the integer type's id; a missing
        // key yields null and falls through to a real buffer.
        if (ColumnType.INTEGER_53_BIT.id().toString().equals(vec.getField().getMetadata().get("rm_type"))) {
            numericBuffer = Buffers.integer53BitBuffer(vector.getValueCount(), false);
        } else {
            numericBuffer = Buffers.realBuffer(vector.getValueCount(), false);
        }

        for (int i = 0; i < vector.getValueCount(); i++) {
            if (!vector.isNull(i)) {
               // getValueAsDouble widens half and single values exactly, so a single-precision 0.1
               // reads as about 0.10000000149 rather than 0.1.
               numericBuffer.set(i, vector.getValueAsDouble(i));
            } else {
                numericBuffer.set(i, Double.NaN);
            }
        }

        tableBuilder.add(vector.getField().getName(), numericBuffer.toColumn());
    }

    @Override
    public void writeBatch(Column col, FieldVector vec, int offset, int nRows) {
        // The cast requires a double vector, whatever the column type.
        Float8Vector vector = (Float8Vector) vec;
        NumericReader reader = Readers.numericReader(col);
        // Positioned one before offset so the reads start at column row offset, while results go
        // to vector slots starting at 0.
        reader.setPosition(offset-1);
        for (int i = 0; i < nRows; i++) {
            double rawValue = reader.read();
            // Any NaN, whether a missing value or a computed NaN, becomes an Arrow null; set does
            // not grow the vector, so it needs room for nRows values.
            int isSet = Double.isNaN(rawValue) ? 0 : 1;
            vector.set(i, isSet, rawValue);
        }
    }

}
