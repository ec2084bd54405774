/*
 * Reads Arrow date vectors counted in days or in milliseconds since the epoch into Belt date-time
 * columns of epoch seconds plus nanoseconds. Day values become whole seconds. Millisecond values
 * keep their sub-second part. Writing is refused, and canWrite always returns false.
 */
package com.solrevex.beltarrowconverter.convert;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.DateTimeBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.TableBuilder;

import org.apache.arrow.vector.DateDayVector;
import org.apache.arrow.vector.DateMilliVector;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.types.Types;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;

/**
 * Converter for date vectors with day or milli unit.
 * Read-only.
 */
public class DateConverter implements Converter {

	private final ArrowType typeDay = Types.MinorType.DATEDAY.getType();
	private final ArrowType typeMilli = Types.MinorType.DATEMILLI.getType();

	@Override
	public boolean canRead(Field field) {
		// The check compares the whole Arrow type, unit included. Dictionary-encoded date fields
		// are left to other converters.
		return (field.getType().equals(typeDay) || field.getType().equals(typeMilli)) && field.getDictionary() == null;
	}

	@Override
	public boolean canWrite(Column col, Field field) {
		return false;
	}

	@Override
	public void readBatch(FieldVector vec, TableBuilder tableBuilder, String[] dictionary) {
		boolean isDateDay = vec.getField().getType().equals(typeDay);

		// The second flag is true only for millisecond input, the only case that fills in
		// nanoseconds.
		DateTimeBuffer dateTimeBuffer = Buffers.dateTimeBuffer(vec.getValueCount(), !isDateDay, false);
		if (isDateDay) {
			DateDayVector vector = (DateDayVector) vec;
			for (int i = 0; i < vector.getValueCount(); i++) {
				if (!vector.isNull(i)) {
					// The long literal makes the multiplication 64-bit. This matters because the
					// int day count would overflow 32 bits past day 24,855; day 19,000, for
					// example, gives 1,641,600,000 seconds.
					dateTimeBuffer.set(i, vector.get(i) * 86_400L);
				} else {
					// A null entry is stored as a missing value.
					dateTimeBuffer.set(i, null);
				}
			}
		} else {
			DateMilliVector vector = (DateMilliVector) vec;
			for (int i = 0; i < vector.getValueCount(); i++) {
				if (!vector.isNull(i)) {
					long epochMillis = vector.get(i);
					// floorDiv and floorMod keep the nanosecond part non-negative before the
					// epoch: -1,500 ms gives -2 s and 500 ms, which is 500,000,000 ns.
					long secs = Math.floorDiv(epochMillis, 1000);
					int mos = Math.floorMod(epochMillis, 1000);
					dateTimeBuffer.set(i, secs, mos * 1_000_000);
				} else {
					dateTimeBuffer.set(i, null);
				}
			}
		}
		tableBuilder.add(vec.getField().getName(), dateTimeBuffer.toColumn());
	}

	@Override
	public void writeBatch(Column col, FieldVector vec, int offset, int nRows) {
		throw new UnsupportedOperationException(String.format("%s converter doesn't support write operation", getClass().getName()));
	}
}
