/*
 * Moves timestamp data between second-precision Arrow timestamp vectors and datetime columns.
 * readBatch copies each epoch-second count into a datetime buffer and keeps nulls as nulls.
 * writeBatch writes each Instant's whole seconds into a UTC-zoned seconds vector. canRead and
 * canWrite decide which fields and columns reach these methods.
 */
package com.solrevex.beltarrowconverter.convert;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.DateTimeBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.reader.ObjectReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.belt.table.TableBuilder;

import java.time.Instant;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.TimeStampSecTZVector;
import org.apache.arrow.vector.TimeStampVector;
import org.apache.arrow.vector.types.TimeUnit;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;

public class DateTimeSecConverter implements Converter {

    @Override
    public boolean canRead(Field field) {
        // Any seconds timestamp qualifies, whatever its zone.
        return field.getFieldType().getType() instanceof ArrowType.Timestamp && ((ArrowType.Timestamp) field.getFieldType().getType()).getUnit() == TimeUnit.SECOND;
    }

    @Override
    public boolean canWrite(Column col, Field field) {
        // Unlike the nanosecond converter, this makes no sub-second check, so any datetime column
        // qualifies as long as the field type equals a seconds timestamp with the zone string
        // "utc" exactly.
        return ColumnType.DATETIME.equals(col.type()) && field.getFieldType().getType().equals(new ArrowType.Timestamp(TimeUnit.SECOND, "utc"));
    }

    @Override
    public void readBatch(FieldVector vec, TableBuilder tableBuilder, String[] dictionary) {
        TimeStampVector dateTimeSecVector = (TimeStampVector) vec;
        DateTimeBuffer dateTimeBuffer = Buffers.dateTimeBuffer(dateTimeSecVector.getValueCount(), false, false);
        for (int i = 0; i < dateTimeSecVector.getValueCount(); i++) {
            if (!dateTimeSecVector.isNull(i)) {
                // The raw long is the count of seconds since the epoch and is passed through
                // unchanged.
                dateTimeBuffer.set(i, dateTimeSecVector.get(i));
            } else {
                dateTimeBuffer.set(i, null);
            }
        }
        tableBuilder.add(dateTimeSecVector.getField().getName(), dateTimeBuffer.toColumn());
    }

    @Override
    public void writeBatch(Column col, FieldVector vec, int offset, int nRows) {
        TimeStampSecTZVector vector = (TimeStampSecTZVector) vec;
        ObjectReader<Instant> reader = Readers.objectReader(col, Instant.class);
        // Positioned one before offset so the reads start at column row offset, while results go
        // to vector slots starting at 0.
        reader.setPosition(offset - 1);
        for (int i = 0; i < nRows; i++) {
            Instant rawValue = reader.read();
            if (rawValue != null) {
                // getEpochSecond floors, so any fraction is dropped toward the past: 1.5 s gives 1
                // and -0.5 s gives -1; set does not grow the vector, so it needs room for nRows
                // slots.
                vector.set(i, 1, rawValue.getEpochSecond());
            } else {
                // isSet 0 marks the slot null; 0L is only a filler.
                vector.set(i, 0, 0L);
            }
        }
    }

}
