package com.solrevex.beltarrowconverter.convert;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.table.TableBuilder;

import java.util.ArrayList;
import java.util.List;

import org.apache.arrow.vector.FieldVector;

/**
 * Registry of converters
 */
public enum Converters {

	/**
	 * The legacy instance reads text as nominal.
	 */
	INSTANCE_LEGACY(true),
	INSTANCE(false);

	/**
	 * Order matters because the first converter that accepts a field or column is used. Inserting
	 * a broader converter earlier changes which one handles existing types.
	 */
	private final List<Converter> list = new ArrayList<>();

	Converters(boolean readTextAsNominal) {
		list.add(new TextConverter(readTextAsNominal));
		list.add(new TextToNominalConverter(readTextAsNominal));
		list.add(new RealConverter());
		list.add(new IntConverter());
		list.add(new IntNominalConverter());
		list.add(new BoolConverter());
		list.add(new TextListConverter());
		list.add(new TextSetConverter());
		list.add(new RealArrayConverter());
		list.add(new TimeDurationConverter());
		list.add(new DateTimeSecConverter());
		list.add(new DateTimeMillisConverter());
		list.add(new DateTimeNanoConverter());
		list.add(new DateTimeMicroConverter());
		list.add(new DateConverter());
		list.add(new TimeConverter());
		list.add(new DecimalConverter());
		list.add(new BinaryConverter());
		list.add(new NullConverter());
	}

	/**
	 * Finds the first matching converter for {@code vec}'s field and calls {@link Converter#readBatch(FieldVector, TableBuilder, String[]) readBatch}.
	 *
	 * @param vec
	 * 		the vector to read from
	 * @param tableBuilder
	 * 		the table builder to write the column to
	 * @param dictionary
	 * 		the nominal dictionary to apply to the column. Can be null.
	 * @throws IllegalArgumentException
	 * 		if no suited converter for conversion can be found
	 */
	public void readBatch(FieldVector vec, TableBuilder tableBuilder, String[] dictionary) {
		for (Converter converter : list) {
			if (converter.canRead(vec.getField())) {
				converter.readBatch(vec, tableBuilder, dictionary);
				return;
			}
		}
		// Reached when no converter accepts the field. BeltFromArrowReader adds the Arrow type to
		// the message.
		throw new IllegalArgumentException("No converter found for reading " + vec.getField());
	}

	/**
	 * Finds the first matching converter for {@code col} and {@code vec}'s field and calls {@link Converter#writeBatch(Column, FieldVector, int, int) writeBatch}.
	 *
	 * @param vec
	 * 		the vector to write to
	 * @param col
	 * 		the column to write from
	 * @param offset
	 * 		the offset to the {@code col} to start writing from
	 * @param nRows
	 * 		the number of rows to write
	 * @throws IllegalArgumentException
	 * 		if no suited converter for conversion can be found
	 */
	public void writeBatch(Column col, FieldVector vec, int offset, int nRows) {
		for (Converter converter : list) {
			if (converter.canWrite(col, vec.getField())) {
				converter.writeBatch(col, vec, offset, nRows);
				return;
			}
		}
		// Reached when no converter accepts this column and target field pair.
		throw new IllegalArgumentException("No converter found for writing column of type " + col.type());
	}
}
