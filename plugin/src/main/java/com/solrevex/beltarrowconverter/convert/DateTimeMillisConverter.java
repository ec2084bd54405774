/*
 * Reads Arrow millisecond timestamps into Belt date-time columns, splitting epoch milliseconds
 * into seconds and nanoseconds. It also writes Belt date-time columns that have sub-second
 * precision into UTC millisecond timestamp vectors. On write, nanoseconds are truncated to whole
 * milliseconds. On read, any time zone is accepted.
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
import org.apache.arrow.vector.TimeStampMilliTZVector;
import org.apache.arrow.vector.TimeStampVector;
import org.apache.arrow.vector.types.TimeUnit;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;

/**
 * Reads and writes timestamps with milli precision into Arrow, in other words TimeStampMilli. Assumes epoch.
 */
public class DateTimeMillisConverter implements Converter {

	/**
	 * These two constants are the earliest and latest instants that can be expressed as a long
	 * count of epoch milliseconds.
	 */
	public static final Instant MAX_TIMESTAMP_MILLIS = Instant.ofEpochMilli(Long.MAX_VALUE);
	public static final Instant MIN_TIMESTAMP_MILLIS = Instant.ofEpochMilli(Long.MIN_VALUE);

	@Override
	public boolean canRead(Field field) {
		return field.getFieldType().getType() instanceof ArrowType.Timestamp && ((ArrowType.Timestamp) field.getFieldType().getType()).getUnit() == TimeUnit.MILLISECOND;
	}

	@Override
	public boolean canWrite(Column col, Field field) {
		// The && short-circuits, so the DateTimeColumn cast only runs after the type check. The
		// field must equal a millisecond timestamp whose zone string is exactly "utc".
		return ColumnType.DATETIME.equals(col.type()) && ((DateTimeColumn) col).hasSubSecondPrecision()
				&& field.getFieldType().getType().equals(new ArrowType.Timestamp(TimeUnit.MILLISECOND, "utc"));
	}

	@Override
	public void readBatch(FieldVector vec, TableBuilder tableBuilder, String[] dictionary) {
		TimeStampVector dateTimeMillisVector = (TimeStampVector) vec;
		DateTimeBuffer dateTimeBuffer = Buffers.dateTimeBuffer(dateTimeMillisVector.getValueCount(), true, false);
		for (int i = 0; i < dateTimeMillisVector.getValueCount(); i++) {
			if (!dateTimeMillisVector.isNull(i)) {
				long epochMillis = dateTimeMillisVector.get(i);
				// -1 ms gives -1 s and 999 ms, which is 999,000,000 ns. floorMod keeps that part
				// non-negative.
				long secs = Math.floorDiv(epochMillis, 1000);
				int mos = Math.floorMod(epochMillis, 1000);
				dateTimeBuffer.set(i, secs, mos * 1_000_000);
			} else {
				dateTimeBuffer.set(i, null);
			}
		}
		tableBuilder.add(dateTimeMillisVector.getField().getName(), dateTimeBuffer.toColumn());
	}

	@Override
	public void writeBatch(Column col, FieldVector vec, int offset, int nRows) {
		// This cast matches the zoned "utc" field type that canWrite demands.
		TimeStampMilliTZVector vector = (TimeStampMilliTZVector) vec;
		final ObjectReader<Instant> reader = Readers.objectReader(col, Instant.class);
		// Position the reader so that the next read returns the row at offset
		reader.setPosition(offset - 1);
		// The vector index starts at 0 while column rows start at offset, so vector row i holds
		// column row offset + i.
		for (int i = 0; i < nRows; i++) {
			Instant rawValue = reader.read();
			if (rawValue != null) {
				// getNano is never negative, so pre-epoch instants work: -1 s plus 500,000,000 ns
				// gives -500 ms. Sub-millisecond digits are dropped, so 1.2345678 s becomes 1,234
				// ms.
				vector.set(i, 1, rawValue.getEpochSecond() * 1000L + rawValue.getNano() / 1_000_000);
			} else {
				// An isSet of 0 marks the entry null, and the 0L value is ignored.
				vector.set(i, 0, 0L);
			}
		}
	}
}
