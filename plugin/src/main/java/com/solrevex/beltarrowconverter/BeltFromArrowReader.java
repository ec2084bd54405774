package com.solrevex.beltarrowconverter;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.Columns;
import com.solrevex.belt.execution.Context;
import com.solrevex.belt.table.Appender;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.belt.util.ColumnMetaData;
import com.solrevex.belt.util.ColumnReference;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.beltarrowconverter.convert.Converters;
import com.solrevex.beltarrowconverter.metadata.MetaDataConverter;
import com.solrevex.beltarrowconverter.metadata.MetaDataConverterRegistry;
import com.solrevex.tools.LogService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.IntStream;

import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.dictionary.DictionaryProvider;
import org.apache.arrow.vector.ipc.ArrowStreamReader;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.Field;

/**
 * Reads Arrow streams into Belt tables using {@link org.apache.arrow.vector.ipc.ArrowStreamReader}.
 */
public class BeltFromArrowReader implements AutoCloseable {

	/**
	 * These rm_ keys never go to the metadata converter registry. rm_reference_value is read
	 * together with rm_reference, and the others add no column metadata here.
	 */
	private static final Set<String> IGNORE_MD_KEYS = Set.of("rm_reference_value", "rm_type","rm_boolean", "rm_boolean_positive");

	private final RootAllocator allocator;
	private final ArrowStreamReader reader;
	/**
	 * Stays null until the first batch is loaded, then holds one entry per dictionary-encoded
	 * field for all later batches.
	 */
	private Map<String, String[]> dictionaries;
	/**
	 * Names of Utf8 fields seen in any batch. read() keeps the per-chunk dictionaries of these
	 * columns when appending.
	 */
	private final Set<String> fromTextColumns = new HashSet<>();
	private final Converters converters;

	/**
	 * Opens a stream for reading and defaults to read text as nominal.
	 *
	 * @param in
	 * 		the input stream
	 */
	public BeltFromArrowReader(InputStream in) {
		this(in, true);
	}

	/**
	 * Opens a stream for reading.
	 *
	 * @param in
	 * 		the input stream
	 * @param readTextAsNominal
	 * 		If true, text will be read as nominal.
	 */
	public BeltFromArrowReader(InputStream in, boolean readTextAsNominal) {
		allocator = new RootAllocator();
		reader = new ArrowStreamReader(in, allocator);
		// The legacy converter set is the one that reads text as nominal.
		converters = readTextAsNominal ? Converters.INSTANCE_LEGACY : Converters.INSTANCE;
	}

	/**
	 * Reads all remaining record batches as a single Belt table. In case a single batch is present, that will be
	 * returned as a table. In case of multiple batches, all of them are appended into one table and nominal columns
	 * that were not read from text are given the dictionary of the first batch.
	 *
	 * @param context
	 * 		the Belt context
	 * @return the table
	 * @throws IOException
	 * 		if there is a reading error
	 * @see #readBatch(Context)
	 */
	public Table read(Context context) throws IOException {
		// Load all batches
		List<Table> chunks = new ArrayList<>();
		Table table;
		while ((table = readBatch(context)) != null) {
			chunks.add(table);
		}
		// No batch was loaded, so an empty list goes to the appender and the result is a table,
		// not null.
		if (chunks.isEmpty()) {
			return Appender.append(chunks, null, context);
		} else if (chunks.size() == 1) {
			// A single batch needs no dictionary alignment and is returned unchanged.
			return chunks.get(0);
		}

		Table append = Appender.append(chunks, null, context);

		// Rebuild only if some nominal column did not come from Utf8; otherwise the appended table
		// is returned as is.
		if (IntStream.range(0, append.width()).anyMatch(i -> append.column(i).type().id() == Column.TypeId.NOMINAL && !fromTextColumns.contains(append.label(i)))) {
			TableBuilder builder = Builders.newTableBuilder(append);

			// For every nominal column, use the dictionary of the first batch
			List<String> labels = append.labels();
			List<Column> columns = append.columnList();
			for (int i = 0; i < append.width(); i++) {
				Column column = columns.get(i);
				if (column.type().id() == Column.TypeId.NOMINAL && !fromTextColumns.contains(labels.get(i))) {
					// Uses the column at the same index in the first chunk, so all batches must
					// share one column order.
					builder.replace(labels.get(i), Columns.changeDictionary(column, chunks.get(0).column(i)));
				}
			}
			return builder.build(context);
		}

		return append;
	}

	/**
	 * Reads the next record batch. Can be called until it returns {@code null} to indicate end of file.
	 *
	 * @param context
	 * 		the Belt context
	 * @return the table or {@code null} if reached the end of the file
	 * @throws IOException
	 * 		if there is an read error
	 */
	public Table readBatch(Context context) throws IOException {
		// False means the stream has no further record batch.
		if (!reader.loadNextBatch()) {
			return null;
		}
		// The root is closed when this block ends, so every converter must copy its values into
		// Belt buffers before that.
		try (VectorSchemaRoot root = reader.getVectorSchemaRoot()) {
			// Populate dictionaries in case of first batch, they should remain same for every batch
			if (dictionaries == null) {
				// Dictionaries are read once, from the first batch, and reused for every later
				// batch.
				loadDictionaries(root, reader);
			}
			// Tracks the vector position that matches the schema field order.
			int index = 0;
			TableBuilder tableBuilder = Builders.newTableBuilder(root.getRowCount());
			for (Field field : root.getSchema().getFields()) {
				ArrowType columnType = field.getFieldType().getType();
				try {
					// A field without dictionary encoding has no entry, so the converter receives
					// null.
					converters.readBatch(root.getVector(index), tableBuilder, dictionaries.get(field.getName()));
				} catch (IllegalArgumentException e) {
					// Rethrown with the Arrow type so the failing column can be identified.
					throw new IllegalArgumentException("Failed to read column type: " + columnType, e);
				}
				if (field.getType() instanceof ArrowType.Utf8) {
					fromTextColumns.add(field.getName());
				}
				if (!field.getMetadata().isEmpty()) {
					readColumnMetadata(field, tableBuilder);
				}
				index++;
			}
			return tableBuilder.build(context);
		}
	}

	@Override
	public void close() throws IOException {
		// The reader is closed before the allocator its buffers were taken from.
		reader.close();
		allocator.close();
	}

	/**
	 * Loads all dictionaries for columns in {@code root} and the given {@code reader}.
	 *
	 * @param root
	 * 		the data root
	 * @param reader
	 * 		the reader
	 */
	private void loadDictionaries(VectorSchemaRoot root, ArrowStreamReader reader) {
		// Only dictionary-encoded fields get an entry.
		dictionaries = new HashMap<>();
		for (Field field : root.getSchema().getFields()) {
			String[] dictionary = readDictionary(field, reader);
			if (dictionary != null) {
				dictionaries.put(field.getName(), dictionary);
			}
		}
	}

	/**
	 * Read dictionary for a given column in case there is a dictionary for that column
	 *
	 * @param field
	 * 		the Arrow field of the column
	 * @param dictionaryProvider
	 * 		the dictionary provider
	 * @return a String array containing the dictionary values, if there is a dictionary. Else {@code null}.
	 */
	private static String[] readDictionary(Field field, DictionaryProvider dictionaryProvider) {
		// if the dictionary encoding is not null, the column is nominal, so store the dictionary
		if (field.getDictionary() != null) {
			// Assumes every dictionary vector is a VarChar vector; any other type fails the cast.
			VarCharVector vector = (VarCharVector) dictionaryProvider.lookup(field.getDictionary().getId()).getVector();
			String[] dictionary = new String[vector.getValueCount()];
			for (int i = 0; i < vector.getValueCount(); i++) {
				dictionary[i] = new String(vector.get(i), StandardCharsets.UTF_8);
			}
			vector.close();
			return dictionary;
		}
		return null;
	}

	/**
	 * Helper method transfer meta data from metadata fields to column meta data.
	 *
	 * @param field
	 * 		column field
	 * @param tableBuilder
	 * 		the belt table to add metadata to
	 */
	private static void readColumnMetadata(Field field, TableBuilder tableBuilder) {
		Map<String, String> metadata = field.getMetadata();
		for (Map.Entry<String, String> entry : metadata.entrySet()) {
			// Keys without the rm_ prefix are ignored.
			if (!entry.getKey().startsWith("rm_")) {
				continue;
			}
			if ("rm_role".equals(entry.getKey())) {
				String rmRole = entry.getValue();

				// The regular role adds no metadata. An unknown role is logged and skipped instead
				// of failing the read.
				if (!"regular".equals(rmRole)) {
					try {
						ColumnRole role = ColumnRole.valueOf(rmRole.toUpperCase(Locale.ROOT));
						tableBuilder.addMetaData(field.getName(), role);
					} catch (IllegalArgumentException e) {
						LogService.getRoot().log(Level.WARNING, "Unknown role: " + rmRole, e);
					}
				}
			} else if ("rm_reference".equals(entry.getKey())) {
				// If rm_reference_value is absent, the reference is built with a null value.
				String value = metadata.get("rm_reference_value");
				tableBuilder.addMetaData(field.getName(), new ColumnReference(entry.getValue(), value));
			} else if (!IGNORE_MD_KEYS.contains(entry.getKey())) {
				// For example, rm_foo is looked up in the registry as foo.
				String keyWithoutPrefix = entry.getKey().substring("rm_".length());
				MetaDataConverter converter = MetaDataConverterRegistry.INSTANCE.getReadConverter(keyWithoutPrefix);
				if (converter == null) {
					// A key with no registered converter is logged and dropped; the read
					// continues.
					LogService.getRoot().warning("No converter registered for reading metadata with identifier " + keyWithoutPrefix + " from arrow");
				} else {
					ColumnMetaData read = converter.read(entry.getValue());
					tableBuilder.addMetaData(field.getName(), read);
				}
			}
		}
	}
}
