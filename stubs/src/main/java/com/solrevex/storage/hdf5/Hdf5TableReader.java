/* Stand-in for the data science studio's API: reads table files (".rmhdf5table") in the format of IOTableHdf5Writer. */
package com.solrevex.storage.hdf5;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.column.CategoricalColumn;
import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.column.DateTimeColumn;
import com.solrevex.belt.column.Dictionary;
import com.solrevex.belt.column.NumericColumn;
import com.solrevex.belt.column.ObjectColumn;
import com.solrevex.belt.column.type.RealArray;
import com.solrevex.belt.column.type.TextList;
import com.solrevex.belt.column.type.TextSet;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.belt.util.ColumnMetaData;
import com.solrevex.belt.util.ColumnReference;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.operator.ports.metadata.table.ColumnInfo;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.tools.LogService;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Reads table files written by {@link IOTableHdf5Writer}, either completely or only their header.
 */
public final class Hdf5TableReader {

	/**
	 * The header of a column.
	 */
	private static final class ColumnHeader {
		private String label;
		private ColumnType<?> type;
		private Dictionary dictionary;
		private boolean subSecondPrecision;
		private final List<ColumnMetaData> metaData = new ArrayList<>();
	}

	private Hdf5TableReader() {
		throw new AssertionError("Utility class");
	}

	/**
	 * Reads the table in the file.
	 *
	 * @param path
	 * 		the file
	 * @param context
	 * 		the context
	 * @return the table
	 * @throws HdfReaderException
	 * 		if the file is not a table file
	 * @throws IOException
	 * 		if reading fails
	 */
	public static IOTable read(Path path, Context context) throws HdfReaderException, IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) {
			int height = readStart(in);
			List<ColumnHeader> headers = readColumnHeaders(in);
			TableBuilder builder = Builders.newTableBuilder(height);
			for (ColumnHeader header : headers) {
				builder.add(header.label, readValues(in, header, height));
				for (ColumnMetaData md : header.metaData) {
					builder.addMetaData(header.label, md);
				}
			}
			return new IOTable(builder.build(context));
		}
	}

	/**
	 * Reads only the header of the file: the number of rows and the columns with their labels, types and meta data.
	 *
	 * @param path
	 * 		the file
	 * @param withDictionaryValues
	 * 		whether the meta data of nominal columns lists their values
	 * @return the table meta data
	 * @throws IOException
	 * 		if reading fails or the file is not a table file
	 */
	public static TableMetaData readMetaData(Path path, boolean withDictionaryValues) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(path)))) {
			int height = readStart(in);
			List<ColumnInfo> columns = new ArrayList<>();
			for (ColumnHeader header : readColumnHeaders(in)) {
				LinkedHashSet<String> values = null;
				if (withDictionaryValues && header.dictionary != null) {
					values = new LinkedHashSet<>(header.dictionary.values().subList(1, header.dictionary.size() + 1));
				}
				columns.add(new ColumnInfo(header.label, header.type, header.metaData, values));
			}
			return new TableMetaData(height, columns);
		} catch (HdfReaderException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private static int readStart(DataInputStream in) throws IOException, HdfReaderException {
		byte[] magic = new byte[IOTableHdf5Writer.MAGIC.length];
		in.readFully(magic);
		if (!Arrays.equals(magic, IOTableHdf5Writer.MAGIC)) {
			throw new HdfReaderException("Not a table file");
		}
		int version = in.readInt();
		if (version != IOTableHdf5Writer.VERSION) {
			throw new HdfReaderException("Unsupported table file version " + version);
		}
		return in.readInt();
	}

	private static List<ColumnHeader> readColumnHeaders(DataInputStream in) throws IOException, HdfReaderException {
		int width = in.readInt();
		List<ColumnHeader> headers = new ArrayList<>(width);
		for (int i = 0; i < width; i++) {
			ColumnHeader header = new ColumnHeader();
			header.label = readString(in);
			String typeId = readString(in);
			try {
				header.type = ColumnType.forId(Column.TypeId.valueOf(typeId));
			} catch (IllegalArgumentException | NullPointerException e) {
				throw new HdfReaderException("Unknown column type " + typeId);
			}
			if (header.type == ColumnType.NOMINAL) {
				boolean isBoolean = in.readByte() != 0;
				int positiveIndex = in.readInt();
				int size = in.readInt();
				List<String> values = new ArrayList<>(size + 1);
				values.add(null);
				for (int j = 0; j < size; j++) {
					values.add(readString(in));
				}
				header.dictionary = new Dictionary(values, isBoolean, positiveIndex);
			} else if (header.type == ColumnType.DATETIME) {
				header.subSecondPrecision = in.readByte() != 0;
			}
			int m = in.readInt();
			for (int j = 0; j < m; j++) {
				String kind = readString(in);
				String value = readString(in);
				String value2 = readString(in);
				ColumnMetaData md = toMetaData(kind, value, value2);
				if (md != null) {
					header.metaData.add(md);
				}
			}
			headers.add(header);
		}
		return headers;
	}

	private static ColumnMetaData toMetaData(String kind, String value, String value2) {
		if (ColumnMetaDataStorageRegistry.ROLE.equals(kind)) {
			try {
				return ColumnRole.valueOf(value);
			} catch (IllegalArgumentException | NullPointerException e) {
				LogService.getRoot().warning("Unknown column role " + value + ", it is not read");
				return null;
			}
		} else if (ColumnMetaDataStorageRegistry.REFERENCE.equals(kind)) {
			return new ColumnReference(value, value2);
		}
		ColumnMetaDataStorageRegistry.Registration registration = ColumnMetaDataStorageRegistry.forIdentifier(kind);
		if (registration == null) {
			LogService.getRoot().warning("No storage registered for column meta data " + kind + ", it is not read");
			return null;
		}
		return registration.read(value);
	}

	private static Column readValues(DataInputStream in, ColumnHeader header, int height) throws IOException {
		switch (header.type.id()) {
			case REAL, INTEGER_53_BIT -> {
				double[] data = new double[height];
				for (int row = 0; row < height; row++) {
					data[row] = in.readDouble();
				}
				@SuppressWarnings("unchecked")
				ColumnType<Double> type = (ColumnType<Double>) header.type;
				return new NumericColumn(type, data);
			}
			case NOMINAL -> {
				int[] data = new int[height];
				for (int row = 0; row < height; row++) {
					data[row] = in.readInt();
				}
				return new CategoricalColumn(data, header.dictionary);
			}
			case DATE_TIME -> {
				Instant[] data = new Instant[height];
				for (int row = 0; row < height; row++) {
					long seconds = in.readLong();
					int nanos = in.readInt();
					data[row] = nanos < 0 ? null : Instant.ofEpochSecond(seconds, nanos);
				}
				return new DateTimeColumn(data, header.subSecondPrecision);
			}
			default -> {
				Object[] data = new Object[height];
				for (int row = 0; row < height; row++) {
					data[row] = readObject(in, header.type.id());
				}
				return new ObjectColumn(header.type, data);
			}
		}
	}

	private static Object readObject(DataInputStream in, Column.TypeId id) throws IOException {
		switch (id) {
			case TEXT:
				return readString(in);
			case TIME:
				long nanoOfDay = in.readLong();
				return nanoOfDay < 0 ? null : LocalTime.ofNanoOfDay(nanoOfDay);
			case REAL_ARRAY:
				int length = in.readInt();
				if (length < 0) {
					return null;
				}
				double[] values = new double[length];
				for (int i = 0; i < length; i++) {
					values[i] = in.readDouble();
				}
				return new RealArray(values);
			default:
				int size = in.readInt();
				if (size < 0) {
					return null;
				}
				List<String> texts = new ArrayList<>(size);
				for (int i = 0; i < size; i++) {
					texts.add(readString(in));
				}
				return id == Column.TypeId.TEXT_SET ? new TextSet(texts) : new TextList(texts);
		}
	}

	private static String readString(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0) {
			return null;
		}
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
