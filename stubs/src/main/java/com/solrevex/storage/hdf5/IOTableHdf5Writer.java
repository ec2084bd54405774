/*
 * Stand-in for the data science studio's API: writes a table file (".rmhdf5table"). The studio stores HDF5; this
 * stand-in writes its own plain binary format, read back by Hdf5TableReader.
 *
 * Format (version 1), written with DataOutputStream (big-endian); str = int byte length (-1 for null) + UTF-8 bytes:
 *   header:  8 ASCII bytes "PELTABLE", int version (1), int height, int width,
 *            then per column: str label, str type (REAL, INTEGER_53_BIT, NOMINAL, TEXT, TIME, DATE_TIME, TEXT_LIST,
 *            TEXT_SET, REAL_ARRAY);
 *              NOMINAL adds: byte boolean (0/1), int positive index (-1 none), int n, n x str values (indices 1..n),
 *              DATE_TIME adds: byte sub-second precision (0/1);
 *            int m, m x meta data (str kind, str value, str value2): kind "role" (value = ColumnRole name),
 *            "reference" (value = column, value2 = referenced value or null), or an identifier registered in
 *            ColumnMetaDataStorageRegistry (value = stored value as text, value2 = null).
 *   values:  column after column, height values each:
 *            REAL, INTEGER_53_BIT: double (NaN missing); NOMINAL: int index (0 missing); TEXT: str;
 *            TIME: long nano of day (-1 missing); DATE_TIME: long epoch second, int nano (-1 missing);
 *            TEXT_LIST, TEXT_SET: int n (-1 missing), n x str; REAL_ARRAY: int n (-1 missing), n x double.
 * To produce a sample table, build a Table (Buffers, Builders, TableBuilder.addMetaData for roles) and call
 * new IOTableHdf5Writer(new IOTable(table)).write(path).
 */
package com.solrevex.storage.hdf5;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.DateTimeColumn;
import com.solrevex.belt.column.Dictionary;
import com.solrevex.belt.column.type.RealArray;
import com.solrevex.belt.column.type.TextList;
import com.solrevex.belt.column.type.TextSet;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.util.ColumnMetaData;
import com.solrevex.belt.util.ColumnReference;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.tools.LogService;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalTime;
import java.util.List;
import java.util.PrimitiveIterator;

/**
 * Writes an {@link IOTable} to a table file; see the format above.
 */
public class IOTableHdf5Writer {

	static final byte[] MAGIC = "PELTABLE".getBytes(StandardCharsets.US_ASCII);
	static final int VERSION = 1;

	private final IOTable table;

	/**
	 * @param table
	 * 		the table to write
	 */
	public IOTableHdf5Writer(IOTable table) {
		this.table = table;
	}

	/**
	 * Writes the table to the file, replacing it if it exists. Column meta data of types not registered in
	 * {@link ColumnMetaDataStorageRegistry} is left out.
	 *
	 * @param path
	 * 		the file
	 * @throws IOException
	 * 		if writing fails
	 */
	public void write(Path path) throws IOException {
		Table t = table.getTable();
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(path)))) {
			out.write(MAGIC);
			out.writeInt(VERSION);
			out.writeInt(t.height());
			out.writeInt(t.width());
			for (int i = 0; i < t.width(); i++) {
				writeColumnHeader(out, t, i);
			}
			for (int i = 0; i < t.width(); i++) {
				writeValues(out, t.column(i), t.height());
			}
		}
	}

	private static void writeColumnHeader(DataOutputStream out, Table t, int index) throws IOException {
		Column column = t.column(index);
		writeString(out, t.label(index));
		writeString(out, column.type().id().name());
		if (column.type().id() == Column.TypeId.NOMINAL) {
			Dictionary dictionary = column.getDictionary();
			out.writeByte(dictionary.isBoolean() ? 1 : 0);
			out.writeInt(dictionary.getPositiveIndex());
			out.writeInt(dictionary.size());
			for (int j = 1; j <= dictionary.size(); j++) {
				writeString(out, dictionary.get(j));
			}
		} else if (column.type().id() == Column.TypeId.DATE_TIME) {
			out.writeByte(((DateTimeColumn) column).hasSubSecondPrecision() ? 1 : 0);
		}
		List<ColumnMetaData> metaData = t.getMetaData(t.label(index));
		String[][] entries = new String[metaData.size()][];
		int m = 0;
		for (ColumnMetaData md : metaData) {
			if (md instanceof ColumnRole) {
				entries[m++] = new String[]{ColumnMetaDataStorageRegistry.ROLE, ((ColumnRole) md).name(), null};
			} else if (md instanceof ColumnReference) {
				ColumnReference reference = (ColumnReference) md;
				entries[m++] = new String[]{ColumnMetaDataStorageRegistry.REFERENCE, reference.getColumn(),
						reference.getValue()};
			} else {
				ColumnMetaDataStorageRegistry.Registration registration =
						ColumnMetaDataStorageRegistry.forType(md.getClass());
				if (registration == null) {
					LogService.getRoot().warning("No storage registered for column meta data of class "
							+ md.getClass().getName() + ", it is not written");
				} else {
					entries[m++] = new String[]{registration.identifier, registration.write(md), null};
				}
			}
		}
		out.writeInt(m);
		for (int j = 0; j < m; j++) {
			for (String s : entries[j]) {
				writeString(out, s);
			}
		}
	}

	private static void writeValues(DataOutputStream out, Column column, int height) throws IOException {
		for (int row = 0; row < height; row++) {
			switch (column.type().id()) {
				case REAL, INTEGER_53_BIT -> out.writeDouble(column.getNumeric(row));
				case NOMINAL -> out.writeInt(column.getCategory(row));
				case TEXT -> writeString(out, (String) column.getObject(row));
				case TIME -> {
					LocalTime time = (LocalTime) column.getObject(row);
					out.writeLong(time == null ? -1 : time.toNanoOfDay());
				}
				case DATE_TIME -> {
					Instant instant = (Instant) column.getObject(row);
					out.writeLong(instant == null ? 0 : instant.getEpochSecond());
					out.writeInt(instant == null ? -1 : instant.getNano());
				}
				case TEXT_LIST, TEXT_SET -> {
					Iterable<String> texts = (Iterable<String>) column.getObject(row);
					out.writeInt(texts == null ? -1 : texts instanceof TextList ? ((TextList) texts).size()
							: ((TextSet) texts).size());
					if (texts != null) {
						for (String text : texts) {
							writeString(out, text);
						}
					}
				}
				case REAL_ARRAY -> {
					RealArray array = (RealArray) column.getObject(row);
					out.writeInt(array == null ? -1 : array.size());
					if (array != null) {
						PrimitiveIterator.OfDouble iterator = array.iterator();
						while (iterator.hasNext()) {
							out.writeDouble(iterator.nextDouble());
						}
					}
				}
			}
		}
	}

	private static void writeString(DataOutputStream out, String value) throws IOException {
		if (value == null) {
			out.writeInt(-1);
		} else {
			byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
			out.writeInt(bytes.length);
			out.write(bytes);
		}
	}
}
