/*
 * Reads Arrow timestamps counted in microseconds since the epoch into Belt date-time columns,
 * splitting each value into seconds and nanoseconds. Writing is refused, and canWrite always
 * returns false, so Converters never uses this converter for writes.
 */
package com.solrevex.beltarrowconverter.convert;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.DateTimeBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.TableBuilder;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.TimeStampVector;
import org.apache.arrow.vector.types.TimeUnit;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;

/**
 * Reads timestamps with microsecond precision. Writing is not supported.
 */
public class DateTimeMicroConverter implements Converter {

	@Override
	public boolean canRead(Field field) {
		// Only the unit is checked, so timestamps with or without a time zone are accepted.
		return field.getFieldType().getType() instanceof ArrowType.Timestamp && ((ArrowType.Timestamp) field.getFieldType().getType()).getUnit() == TimeUnit.MICROSECOND;
	}

	@Override
	public boolean canWrite(Column col, Field field) {
		return false;
	}

	@Override
	public void readBatch(FieldVector vec, TableBuilder tableBuilder, String[] dictionary) {
		// The cast to the TimeStampVector base class covers both the zoned and the unzoned vector
		// classes.
		TimeStampVector dateTimeMicrosVector = (TimeStampVector) vec;
		DateTimeBuffer dateTimeBuffer = Buffers.dateTimeBuffer(dateTimeMicrosVector.getValueCount(), true, false);
		for (int i = 0; i < dateTimeMicrosVector.getValueCount(); i++) {
			if (!dateTimeMicrosVector.isNull(i)) {
				long epochMicros = dateTimeMicrosVector.get(i);
				// floorDiv and floorMod keep the remainder non-negative: -1 µs gives -1 s and
				// 999,999 µs, which is 999,999,000 ns. This stays within int range.
				long secs = Math.floorDiv(epochMicros, 1_000_000);
				int mos = Math.floorMod(epochMicros, 1_000_000);
				dateTimeBuffer.set(i, secs, mos * 1_000);
			} else {
				// A null entry is stored as a missing value.
				dateTimeBuffer.set(i, null);
			}
		}
		tableBuilder.add(dateTimeMicrosVector.getField().getName(), dateTimeBuffer.toColumn());
	}

	@Override
	public void writeBatch(Column col, FieldVector vec, int offset, int nRows) {
		throw new UnsupportedOperationException(String.format("%s converter doesn't support write operation", getClass().getName()));
	}
}
