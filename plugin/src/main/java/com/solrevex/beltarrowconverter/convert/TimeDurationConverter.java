/*
 * Maps Arrow duration vectors to time-of-day columns and back. Reading converts each duration to
 * nanoseconds and then to a LocalTime. Writing stores each LocalTime's nano-of-day as the
 * duration's raw value, and a null time becomes a null slot.
 */
package com.solrevex.beltarrowconverter.convert;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.TimeBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.reader.ObjectReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.belt.table.TableBuilder;

import java.time.DateTimeException;
import java.time.LocalTime;
import java.time.temporal.ChronoField;

import org.apache.arrow.vector.DurationVector;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;

/**
 * Converts Arrow durations to SolreVex time of day values and back. Durations that cannot be seen as a time of day,
 * i.e. negative durations or durations of one day or longer, cause an exception while reading.
 *
 */
public class TimeDurationConverter implements Converter {

	@Override
	public boolean canRead(Field field) {
		// Any duration unit is accepted, because reading goes through the unit-aware Duration
		// object.
		return field.getFieldType().getType() instanceof ArrowType.Duration;
	}

	@Override
	public boolean canWrite(Column col, Field field) {
		return ColumnType.TIME.equals(col.type());
	}

	@Override
	public void readBatch(FieldVector fieldVector, TableBuilder tableBuilder, String[] dictionary) {
		DurationVector v = (DurationVector) fieldVector;
		TimeBuffer b =
				Buffers.timeBuffer(v.getValueCount(), false);
		for (int i = 0; i < v.getValueCount(); i++) {
			if (!v.isNull(i)) {
				try {
					// ofNanoOfDay only accepts 0 up to one day minus one nanosecond. A duration of
					// 25 hours or -1 second throws, and the exception is rethrown as
					// IllegalArgumentException.
					LocalTime time = LocalTime.ofNanoOfDay(v.getObject(i).toNanos());
					b.set(i, time);
				} catch (DateTimeException e) {
					throw new IllegalArgumentException("Duration not readable as time of day: " + e.getMessage(), e);
				}
			} else {
				b.set(i, null);
			}
		}
		tableBuilder.add(v.getField().getName(), b.toColumn());
	}

	@Override
	public void writeBatch(Column col, FieldVector vec, int offset, int nRows) {
		DurationVector v = (DurationVector) vec;
		ObjectReader<LocalTime> reader = Readers.objectReader(col, LocalTime.class);
		// Positioning at offset - 1 makes the first read() return row offset, which is written at
		// vector index 0.
		reader.setPosition(offset - 1);
		for (int j = 0; j < nRows; j++)
		{
			LocalTime rawValue = reader.read();
			if (rawValue != null) {
				// The middle argument 1 marks the slot valid. For example, 14:30 writes
				// 52_200_000_000_000.
				v.set(j, 1, rawValue.getLong(ChronoField.NANO_OF_DAY));
			} else {
				// An isSet of 0 marks the slot null, and the value 0 written with it is not read
				// back as data.
				v.set(j, 0, 0L);
			}
		}
	}

}
