/*
 * Builds a five-row table with one column per buffer kind, including missing values, and writes it
 * as an Arrow stream in batches of two rows. It reads the stream back and compares labels, column
 * types, every cell and the LABEL role. Two further round trips cover a date-time far past the
 * millisecond range and a nominal column with 200 distinct values. roundTrip writes batches until
 * the writer has none left, then reads the bytes back into a table; assertSameValues compares the
 * two tables cell by cell.
 */
package com.solrevex.beltarrowconverter;

import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.DateTimeBuffer;
import com.solrevex.belt.buffer.NominalBuffer;
import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.buffer.ObjectBuffer;
import com.solrevex.belt.buffer.TimeBuffer;
import com.solrevex.belt.column.type.RealArray;
import com.solrevex.belt.column.type.TextList;
import com.solrevex.belt.column.type.TextSet;
import com.solrevex.belt.execution.SequentialContext;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.util.ColumnRole;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.time.LocalTime;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Belt -> Arrow stream -> Belt in Java alone, for every column type, written in several batches.
 */
class BeltArrowRoundTripTest {

	@Test
	void everyColumnTypeSurvivesRoundTrip() throws Exception {
		int n = 5;
		NumericBuffer real = Buffers.realBuffer(n, false);
		NumericBuffer integer = Buffers.integer53BitBuffer(n, false);
		NominalBuffer nominal = Buffers.nominalBuffer(n);
		ObjectBuffer<String> text = Buffers.textBuffer(n);
		// Without sub-second precision the buffer drops nanoseconds; the values set here are whole
		// seconds anyway.
		DateTimeBuffer seconds = Buffers.dateTimeBuffer(n, false, false);
		DateTimeBuffer nanos = Buffers.dateTimeBuffer(n, true, false);
		// Keeps nanoseconds, although the values are given to the millisecond.
		DateTimeBuffer millis = Buffers.dateTimeBuffer(n, true, false);
		TimeBuffer time = Buffers.timeBuffer(n, false);
		ObjectBuffer<TextList> list = Buffers.textlistBuffer(n);
		ObjectBuffer<TextSet> set = Buffers.textsetBuffer(n);
		ObjectBuffer<RealArray> array = Buffers.realarrayBuffer(n);
		// Covers NaN (missing), infinity, a negative value and zero.
		double[] reals = {1.5, Double.NaN, Double.POSITIVE_INFINITY, -2.25, 0};
		String[] nominals = {"a", null, "b", "a", "c"};
		for (int i = 0; i < n; i++) {
			real.set(i, reals[i]);
			// The integer buffer rounds finite values, so the rows are -2, 998, 1998, missing and
			// 3998.
			integer.set(i, i == 3 ? Double.NaN : i * 1000L - 2);
			nominal.set(i, nominals[i]);
			// Row 0 is "t" and row 2 is "tää"; each "ä" takes two bytes in UTF-8, so byte lengths
			// differ from character counts.
			text.set(i, i == 1 ? null : "t" + "ä".repeat(i));
			// i + 1 stays within 1 to 5, so the day is always a valid single digit; row 2 is
			// missing.
			seconds.set(i, i == 2 ? null : Instant.parse("2026-01-0" + (i + 1) + "T08:30:00Z"));
			// The largest fraction is 4 × 123,456,789 = 493,827,156 ns, which stays below one
			// second.
			nanos.set(i, Instant.ofEpochSecond(1_700_000_000L + i, i * 123_456_789L));
			// beyond the nanosecond range of Arrow (year 3000) only milliseconds are kept
			millis.set(i, Instant.parse(i == 0 ? "3000-01-01T00:00:00.125Z" : "196" + i + "-05-06T07:08:09.010Z"));
			// Row i is i:59:01 plus i microseconds (i × 1000 ns); row 4 is missing.
			time.set(i, i == 4 ? null : LocalTime.of(i, 59, 1, i * 1000));
			// The repeated "x" checks that a text list keeps duplicates and their order.
			list.set(i, i == 0 ? null : new TextList(List.of("x", "y".repeat(i), "x")));
			set.set(i, i == 0 ? null : new TextSet(List.of("s" + i, "t")));
			array.set(i, i == 1 ? null : new RealArray(new double[]{i, i / 2.0}));
		}
		Table table = Builders.newTableBuilder(n).add("real", real.toColumn()).add("integer", integer.toColumn())
				.add("nominal", nominal.toColumn()).add("text", text.toColumn()).add("seconds", seconds.toColumn())
				.add("nanos", nanos.toColumn()).add("millis", millis.toColumn()).add("time", time.toColumn()).add("list", list.toColumn())
				.add("set", set.toColumn()).add("array", array.toColumn()).addMetaData("nominal", ColumnRole.LABEL)
				.build(new SequentialContext());

		// Five rows at two per batch give three batches, of 2, 2 and 1 rows.
		Table read = roundTrip(table, 2);
		assertEquals(List.of(ColumnRole.LABEL), read.getMetaData("nominal"));
		assertSameValues(table, read);
		// beyond the millisecond range of Arrow (year 300,000,000) only seconds are kept
		DateTimeBuffer far = Buffers.dateTimeBuffer(1, true, false);
		far.set(0, Instant.ofEpochSecond(10_000_000_000_000_000L, 500));
		Table farTable = Builders.newTableBuilder(1).add("far", far.toColumn()).build(new SequentialContext());
		// The 500 ns are lost: 10^16 seconds lies beyond what fits in milliseconds, so only whole
		// seconds come back.
		assertEquals(Instant.ofEpochSecond(10_000_000_000_000_000L), roundTrip(farTable, 1).column(0).getObject(0));

		// a dictionary of more than 127 values, read in one batch of many rows
		NominalBuffer many = Buffers.nominalBuffer(600);
		for (int i = 0; i < 600; i++) {
			// Values cycle through v0 to v199, and every row divisible by 7 is missing. For
			// example, row 7 is missing while rows 8 and 208 both hold "v8".
			many.set(i, i % 7 == 0 ? null : "v" + i % 200);
		}
		Table large = Builders.newTableBuilder(600).add("many", many.toColumn()).build(new SequentialContext());
		// A batch size of 1000 is larger than the 600 rows, so the stream holds a single batch.
		assertSameValues(large, roundTrip(large, 1000));
	}

	static Table roundTrip(Table table, int rowsPerBatch) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The writer is closed by try-with-resources before the bytes are taken from out.
		try (BeltToArrowWriter writer = new BeltToArrowWriter(out, table, rowsPerBatch)) {
			while (writer.hasNext()) {
				writer.writeNextBatch();
			}
		}
		try (BeltFromArrowReader reader = new BeltFromArrowReader(new ByteArrayInputStream(out.toByteArray()), false)) {
			return reader.read(new SequentialContext());
		}
	}

	static void assertSameValues(Table expected, Table actual) {
		// Labels must match in order. Each column's type is compared, and then each cell through
		// getObject, with the label and row in the failure message.
		assertEquals(expected.labels(), actual.labels());
		for (int col = 0; col < expected.width(); col++) {
			assertEquals(expected.column(col).type(), actual.column(col).type(), expected.label(col));
			for (int row = 0; row < expected.height(); row++) {
				assertEquals(expected.column(col).getObject(row), actual.column(col).getObject(row), expected.label(col) + " " + row);
			}
		}
	}
}
