/*
 * Maps dictionary-encoded Arrow integer vectors to nominal columns, and writes nominal columns
 * back as integer code vectors. Reading shifts each Arrow code up by one so that category 0 stands
 * for missing. It then streams the shifted codes to a nominal column builder in blocks of up to
 * 256 ints, and builds a boolean column when the field metadata asks for one. Writing reverses the
 * shift. The dictionary strings passed to readBatch must be in Arrow code order, because a
 * string's position in dictionarySet becomes its category index.
 */
package com.solrevex.beltarrowconverter.convert;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnIO;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.column.io.NominalColumnBuilder;
import com.solrevex.belt.reader.NumericReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.belt.table.TableBuilder;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.apache.arrow.vector.BaseIntVector;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;

/**
 * Converts a dictionary encoded integer arrow vector into a nominal SolreVex column.
 * If the field metadata marks it as boolean, a boolean nominal column is created.
 */
public class IntNominalConverter implements Converter {
    /**
     * Upper bound, in ints, on each block handed to the column builder.
     */
    private static final int INT_BUFFER_SIZE = 256;

    @Override
    public boolean canRead(Field field) {
        return field.getType() instanceof ArrowType.Int && field.getDictionary() != null;
    }

    @Override
    public boolean canWrite(Column col, Field field) {
        // Any integer field width is accepted; writeBatch narrows values to the vector's width.
        return ColumnType.NOMINAL.equals(col.type()) && field.getType() instanceof ArrowType.Int;
    }

    @Override
    public void readBatch(FieldVector vec, TableBuilder tableBuilder, String[] dictionary) {
        BaseIntVector vector = (BaseIntVector) vec;
        LinkedHashSet<String> dictionarySet = new LinkedHashSet<>();
        // null goes first so it takes category 0, the missing value; dictionary entry k then takes
        // category k+1.
        dictionarySet.add(null);
        // Entries are expected to be distinct and non-null: a LinkedHashSet keeps one copy of
        // each, and a dropped entry would shift every later category down by one.
        dictionarySet.addAll(Arrays.asList(dictionary));
        NominalColumnBuilder columnBuilder = ColumnIO.readNominal(dictionarySet, vector.getValueCount());

        // Capping at the value count keeps the block no larger than needed; for 0 values the size
        // is 0, and both the loop and the tail flush are skipped, so the modulo never runs with a
        // zero divisor.
        int intBufferSize = Math.min(INT_BUFFER_SIZE, vector.getValueCount());
        final byte[] buffer = new byte[intBufferSize * Integer.BYTES];
        final ByteBuffer byteBuffer = ByteBuffer.wrap(buffer);
        // The IntBuffer is a view over the same bytes, so ints put into it fill the byte array;
        // its position moves independently of byteBuffer.
        IntBuffer intBuffer = byteBuffer.asIntBuffer();
        for (int i = 0; i < vector.getValueCount(); i++) {
            if (!vector.isNull(i)) {
                // Shifting by one lines up with dictionarySet: with dictionary ["a", "b"], codes
                // 1, null, 0 become 2, 0, 1, meaning "b", missing, "a".
                intBuffer.put(((int) vector.getValueAsLong(i)) + 1);
            } else {
                intBuffer.put(0);
            }
            // Flushes after each full block: with 600 values and a block of 256, flushes happen at
            // i = 255 and 511, leaving 88 ints for the tail.
            if (i % intBufferSize == intBufferSize - 1) {
                // The position and limit are reset before each hand-off, because the view's puts
                // never move them and the builder's read may have.
                byteBuffer.position(0);
                byteBuffer.limit(buffer.length);
                columnBuilder.putIntegers(byteBuffer);
                // Rewinds the view so the next block overwrites the array from its start.
                intBuffer.clear();
            }
        }
        // Only a partial final block remains here: 600 values leave 88 ints, while 512 values end
        // exactly on a flush and skip this step.
        if (vector.getValueCount() > 0 && vector.getValueCount() % intBufferSize != 0) {
            byteBuffer.position(0);
            // The limit covers only the filled ints, 88 * 4 = 352 bytes in the 600-value case, so
            // stale ints from the previous block are not sent.
            byteBuffer.limit(intBuffer.position() * Integer.BYTES);
            columnBuilder.putIntegers(byteBuffer);
        }
        Column column;
        // The presence of the "rm_boolean" key alone selects a boolean column; its value is not
        // read.
        if (vec.getField().getMetadata().containsKey("rm_boolean")) {
            column = columnBuilder.toBooleanColumn(getPositiveIndex(vector, dictionarySet));
        } else {
            column = columnBuilder.toColumn();
        }
        tableBuilder.add(vector.getField().getName(), column);
    }

    @Override
    public void writeBatch(Column col, FieldVector vec, int offset, int nRows) {
        BaseIntVector vector = (BaseIntVector) vec;
        NumericReader reader = Readers.numericReader(col);
        reader.setPosition(offset - 1);
        for (int i = 0; i < nRows; i++) {
            double rawValue = reader.read() - 1.0d; //category index 0 is the missing value
            // A NaN reading becomes an Arrow null; any other category c is written as code c - 1,
            // so category 3 becomes code 2.
            if (Double.isNaN(rawValue)) {
                vector.setNull(i);
            } else {
                // setWithPossibleTruncate narrows the long to the vector's integer width.
                vector.setWithPossibleTruncate(i, (long) rawValue);
            }
        }
    }

    /**
     * Finds the category index of the string named by "rm_boolean_positive" by walking
     * dictionarySet in insertion order, so the leading null counts as index 0 and the result
     * equals the Arrow code plus one. With dictionary ["no", "yes"] and positive "yes" it returns
     * 2. It returns -1 when the key is absent or the string is not in the dictionary.
     */
    private static int getPositiveIndex(BaseIntVector vector, LinkedHashSet<String> dictionarySet) {
        String positiveValue = vector.getField().getMetadata().get("rm_boolean_positive");
        if (positiveValue != null) {
            int index = 0;
            for (String value : dictionarySet) {
                if (positiveValue.equals(value)) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }
}
