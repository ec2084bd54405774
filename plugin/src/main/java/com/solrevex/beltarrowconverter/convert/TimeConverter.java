/*
 * Reads Arrow time-of-day vectors into time columns and never writes them. readBatch picks a
 * branch by the concrete vector class, scales each non-null value from seconds, milliseconds or
 * microseconds up to nanoseconds (nanosecond values pass through), and stores nulls as null. The
 * finished buffer is added to the table builder under the field's name.
 */
package com.solrevex.beltarrowconverter.convert;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.TimeBuffer;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.TableBuilder;

import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.TimeMicroVector;
import org.apache.arrow.vector.TimeMilliVector;
import org.apache.arrow.vector.TimeNanoVector;
import org.apache.arrow.vector.TimeSecVector;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;

/**
 * Converts Arrow time to SolreVex time and needs to consider the time unit (nanosecond, microsecond, millisecond and
 * second) of the incoming time value for reading data.
 *
 */
public class TimeConverter implements Converter {

	@Override
	public boolean canRead(Field field) {
		// Only dictionary-free time fields are accepted.
		return field.getType() instanceof ArrowType.Time && field.getDictionary() == null;
	}

	@Override
	public boolean canWrite(Column col, Field field) {
		return false;
	}

	@Override
	public void readBatch(FieldVector fieldVector, TableBuilder tableBuilder, String[] dictionary) {
		TimeBuffer b =
				Buffers.timeBuffer(fieldVector.getValueCount(), false);
		if (fieldVector instanceof TimeSecVector) {
			TimeSecVector v = (TimeSecVector) fieldVector;
			for (int i = 0; i < v.getValueCount(); i++) {
				if (!v.isNull(i)) {
					// TimeSecVector.get returns an int. Casting it to long first keeps the scaling
					// in long arithmetic, since a late time such as 86399 seconds in nanoseconds
					// is far beyond the int range.
					b.set(i, (long) v.get(i) * DateTimeNanoConverter.NANO);
				} else {
					b.set(i, null);
				}
			}
		} else if (fieldVector instanceof TimeMilliVector) {
			TimeMilliVector v = (TimeMilliVector) fieldVector;
			for (int i = 0; i < v.getValueCount(); i++) {
				if (!v.isNull(i)) {
					// Milliseconds are also read as an int and widened before scaling. For
					// example, 1500 ms becomes 1_500_000_000 ns.
					b.set(i, (long) v.get(i) * 1_000_000L);
				} else {
					b.set(i, null);
				}
			}
		} else if (fieldVector instanceof TimeMicroVector) {
			TimeMicroVector v = (TimeMicroVector) fieldVector;
			for (int i = 0; i < v.getValueCount(); i++) {
				if (!v.isNull(i)) {
					// Microsecond values are already long, so multiplying by 1_000 gives
					// nanoseconds directly. For example, 2_000_000 µs becomes 2_000_000_000 ns.
					b.set(i, v.get(i) * 1_000L);
				} else {
					b.set(i, null);
				}
			}
		} else if (fieldVector instanceof TimeNanoVector) {
			TimeNanoVector v = (TimeNanoVector) fieldVector;
			for (int i = 0; i < v.getValueCount(); i++) {
				if (!v.isNull(i)) {
					// Nanosecond values are stored unchanged.
					b.set(i, v.get(i));
				} else {
					b.set(i, null);
				}
			}
		}
		tableBuilder.add(fieldVector.getField().getName(), b.toColumn());
	}

	@Override
	public void writeBatch(Column col, FieldVector vec, int offset, int nRows) {
		throw new UnsupportedOperationException(
				String.format("%s converter doesn't support write operation", this.getClass().getName()));
	}

}
