/*
 * Moves timestamp data both ways between nanosecond Arrow timestamp vectors and datetime columns.
 * readBatch splits each 64-bit nanosecond count into whole epoch seconds plus a nanosecond
 * remainder for a datetime buffer. writeBatch joins an Instant's seconds and nanos back into one
 * count. canRead and canWrite decide which fields and columns reach these two batch methods, and
 * missing values map to Arrow nulls in both directions.
 */
package com.solrevex.beltarrowconverter.convert;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.DateTimeBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.column.DateTimeColumn;
import com.solrevex.belt.reader.ObjectReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.belt.table.TableBuilder;

import java.time.Instant;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.TimeStampNanoTZVector;
import org.apache.arrow.vector.TimeStampVector;
import org.apache.arrow.vector.types.TimeUnit;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;

/**
 * Converts a timestamp arrow vector with nano second precision into a SolreVex datetime column.
 */
public class DateTimeNanoConverter implements Converter {

    /**
     * Nanoseconds per second; both the split on read and the join on write use it.
     */
    static final int NANO = 1_000_000_000;
    /**
     * The latest instant a signed 64-bit nanosecond count can hold: 9223372036 s plus 854775807 ns
     * is Long.MAX_VALUE nanoseconds.
     */
    public static final Instant MAX_TIMESTAMP_NANO = Instant.ofEpochSecond(9223372036L, 854775807L);
    /**
     * The earliest such instant: -9223372037 s plus 145224192 ns equals Long.MIN_VALUE
     * nanoseconds, written with a non-negative nano part as Instant requires.
     */
    public static final Instant MIN_TIMESTAMP_NANO = Instant.ofEpochSecond(-9223372037L, 145224192L);

    @Override
    public boolean canRead(Field field) {
        // Accepts any nanosecond timestamp, whatever its time zone, including none.
        return field.getFieldType().getType() instanceof ArrowType.Timestamp && ((ArrowType.Timestamp) field.getFieldType().getType()).getUnit() == TimeUnit.NANOSECOND;
    }

    @Override
    public boolean canWrite(Column col, Field field) {
        // Writing is stricter: the column must carry sub-second precision, and the field type must
        // equal a nanosecond timestamp with the zone string "utc" exactly, so a zone spelled "UTC"
        // does not match.
        return ColumnType.DATETIME.equals(col.type()) && ((DateTimeColumn)col).hasSubSecondPrecision() && field.getFieldType().getType().equals(new ArrowType.Timestamp(TimeUnit.NANOSECOND, "utc"));
    }

    @Override
    public void readBatch(FieldVector vec, TableBuilder tableBuilder, String[] dictionary) {
        TimeStampVector dateTimeNanoVector = (TimeStampVector) vec;
        DateTimeBuffer dateTimeBuffer = Buffers.dateTimeBuffer(dateTimeNanoVector.getValueCount(), true, false);

        for (int i = 0; i < dateTimeNanoVector.getValueCount(); i++) {
            if (!dateTimeNanoVector.isNull(i)) {
                long dateTimeElement = dateTimeNanoVector.get(i);
                // floorDiv and floorMod keep the nano part in 0..999,999,999 for instants before
                // 1970: -1 ns becomes second -1 with 999,999,999 ns, where plain division and
                // remainder would give 0 s and -1 ns.
                dateTimeBuffer.set(i, Math.floorDiv(dateTimeElement, NANO), Math.floorMod(dateTimeElement, NANO));
            } else {
                dateTimeBuffer.set(i, null);
            }
        }
        tableBuilder.add(dateTimeNanoVector.getField().getName(), dateTimeBuffer.toColumn());
    }

    @Override
    public void writeBatch(Column col, FieldVector vec, int offset, int nRows) {
        // The cast requires a nanosecond UTC-zoned timestamp vector, matching the canWrite check.
        TimeStampNanoTZVector vector = (TimeStampNanoTZVector) vec;
        ObjectReader<Instant> reader = Readers.objectReader(col, Instant.class);
        // Positioned one before offset so the loop's reads start at column row offset, while
        // results go to vector slots starting at 0.
        reader.setPosition(offset - 1);
        for (int i = 0; i < nRows; i++) {
            Instant rawValue = reader.read();
            if (rawValue != null) {
                // set does not grow the vector, so it needs room for nRows values beforehand; 1.5
                // s after the epoch gives 1,500,000,000, and the count fits a long only for
                // instants between MIN_TIMESTAMP_NANO and MAX_TIMESTAMP_NANO.
                vector.set(i, 1, rawValue.getEpochSecond() * NANO + rawValue.getNano());
            } else {
                // An isSet of 0 clears the validity bit, making the slot null; the 0L is only a
                // filler.
                vector.set(i, 0, 0L);
            }
        }
    }

}
