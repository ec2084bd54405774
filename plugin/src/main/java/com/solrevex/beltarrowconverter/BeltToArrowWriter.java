package com.solrevex.beltarrowconverter;

import com.solrevex.belt.column.Column;
import com.solrevex.belt.column.ColumnType;
import com.solrevex.belt.column.DateTimeColumn;
import com.solrevex.belt.column.type.RealArray;
import com.solrevex.belt.column.type.TextList;
import com.solrevex.belt.column.type.TextSet;
import com.solrevex.belt.reader.NumericReader;
import com.solrevex.belt.reader.ObjectReader;
import com.solrevex.belt.reader.Readers;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.util.ColumnMetaData;
import com.solrevex.belt.util.ColumnReference;
import com.solrevex.belt.util.ColumnRole;
import com.solrevex.beltarrowconverter.convert.Converters;
import com.solrevex.beltarrowconverter.convert.DateTimeMillisConverter;
import com.solrevex.beltarrowconverter.convert.DateTimeNanoConverter;
import com.solrevex.beltarrowconverter.metadata.MetaDataConverter;
import com.solrevex.beltarrowconverter.metadata.MetaDataConverterRegistry;
import com.solrevex.tools.LogService;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.apache.arrow.memory.BufferAllocator;
import org.apache.arrow.memory.RootAllocator;
import org.apache.arrow.vector.BaseFixedWidthVector;
import org.apache.arrow.vector.FieldVector;
import org.apache.arrow.vector.FixedWidthVector;
import org.apache.arrow.vector.ValueVector;
import org.apache.arrow.vector.VarCharVector;
import org.apache.arrow.vector.VectorSchemaRoot;
import org.apache.arrow.vector.complex.ListVector;
import org.apache.arrow.vector.dictionary.Dictionary;
import org.apache.arrow.vector.dictionary.DictionaryProvider;
import org.apache.arrow.vector.ipc.ArrowStreamWriter;
import org.apache.arrow.vector.types.FloatingPointPrecision;
import org.apache.arrow.vector.types.TimeUnit;
import org.apache.arrow.vector.types.Types;
import org.apache.arrow.vector.types.pojo.ArrowType;
import org.apache.arrow.vector.types.pojo.DictionaryEncoding;
import org.apache.arrow.vector.types.pojo.Field;
import org.apache.arrow.vector.types.pojo.FieldType;
import org.apache.arrow.vector.types.pojo.Schema;
import org.apache.arrow.vector.util.DataSizeRoundingUtil;
import org.apache.arrow.vector.util.OversizedAllocationException;

/**
 * This writer allows writing a given {@link Table} as a single batch or in multiple batches to save
 * heap space. This is done via an internal axillary ArrowStreamWriter.
 *
 */
// The problem with textlist and textset is that we cannot infer the maximum number of elements in
// one row. So we have to go through the whole table and check how many elements are maximum inside
// textlist and textset columns

public class BeltToArrowWriter implements AutoCloseable {

	/**
	 * These are keys in each Arrow field's metadata map. RM_PREFIX is prepended to identifiers
	 * from registered metadata converters.
	 */
	public static final String RM_ROLE = "rm_role";
	public static final String RM_REFERENCE = "rm_reference";
	public static final String RM_REFERENCE_VALUE = "rm_reference_value";
	public static final String RM_TYPE = "rm_type";
	public static final String RM_BOOLEAN = "rm_boolean";
	public static final String RM_BOOLEAN_POSITIVE = "rm_boolean_positive";
	public static final String RM_PREFIX = "rm_";
	private static final int MAX_BUFFER_SIZE;

	static {
		int maxBufferSize;
		try {
			// The cap comes from the system property arrow.vector.max_allocation_bytes, clamped to
			// Integer.MAX_VALUE and lowered by 10. With the property unset this gives
			// 2,147,483,647 - 10 = 2,147,483,637. It bounds every per-buffer estimate and the
			// dictionary size limit.
			maxBufferSize = AccessController.doPrivileged((PrivilegedAction<Integer>) () -> (int) Math.min(
					Long.getLong("arrow.vector.max_allocation_bytes", Long.MAX_VALUE),
					Integer.MAX_VALUE) - 10);
		} catch (Throwable t) {
			// If reading the property fails, the cap falls back to the value it has when the
			// property is unset.
			maxBufferSize = Integer.MAX_VALUE - 10;
		}
		MAX_BUFFER_SIZE = maxBufferSize;
	}

	/**
	 * Default number of rows per batch
	 */
	private static final int DEFAULT_ROWS_PER_BATCH = 1000000;

	/**
	 * Maximum size allowed for dictionaries.
	 */
	private final int desiredMaxDictionaryBytes;

	/**
	 * Limit batch size. -1 means no size limit.
	 */
	private final long desiredBatchSize;

	/**
	 * Number of rows per batch
	 */
	private final int rowsPerBatch;

	private Table table; //NOPMD

	/**
	 * Max number of bytes in strings in table.
	 */
	private final int globalMaxString;

	/**
	 * This maps a column index to its estimated maximum bytes per value.
	 */
	private final Map<Integer, Integer> maxTextStrings;

	private Schema schema;
	private RootAllocator allocator;
	private VectorSchemaRoot root;
	private DictionaryProvider.MapDictionaryProvider dictionaryProvider;
	private List<FieldVector> dictionaryVectors;
	private ArrowStreamWriter writer; // used to write table as stream
	private int rowsInLaterBatches = 0;
	/**
	 * Number of rows already written (position in the table)
	 */
	private int nWritten;
	/**
	 * Closed status of the Writer
	 */
	private boolean closed;

	/**
	 * Creates an ArrowWriter for the given {@link Table}. The table should not have any columns of
	 * category {@link com.solrevex.belt.column.Column.Category#FLOAT}. The maximum size for
	 * dictionaries is unlimited. Its size will depend on {@link #MAX_BUFFER_SIZE}.
	 *
	 * @param outputStream
	 *            Outputstream to write to.
	 * @param table
	 *            Table to write
	 */
	public BeltToArrowWriter(OutputStream outputStream, Table table) {
		// -1 selects the default rows per batch, with no batch size limit.
		this(outputStream, table, -1);
	}

	/**
	 * Creates an ArrowWriter for the given {@link Table} and maximum rows per batch. The table
	 * should not have any columns of category {@link com.solrevex.belt.column.Column.Category#FLOAT}. The
	 * maximum size for dictionaries is unlimited. Its size will depend on {@link #MAX_BUFFER_SIZE}.
	 *
	 * @param outputStream
	 *            Outputstream to write to.
	 * @param table
	 *            Table to write
	 * @param rowsPerBatch
	 *            Number of rows per batch that is written.
	 */
	public BeltToArrowWriter(OutputStream outputStream, Table table, int rowsPerBatch) {
		this(outputStream, table, MAX_BUFFER_SIZE, -1, rowsPerBatch);
	}

	/**
	 * Creates an ArrowWriter for the given source {@link Table}. The table should not have any
	 * columns of category {@link com.solrevex.belt.column.Column.Category#FLOAT}.
	 * 
	 * @param outputStream
	 *            Outputstream to write to.
	 * @param table
	 *            Table to write
	 * @param maxDictionaryBytes
	 *            is the maximum number of bytes in a dictionary. If the dictionary is larger than
	 *            this it will not be written. The maximum is {@link #MAX_BUFFER_SIZE}.
	 * @param desiredBatchSize
	 *            batch size to compute the maximum number of rows we can write in one batch
	 */
	public BeltToArrowWriter(OutputStream outputStream, Table table, int maxDictionaryBytes, long desiredBatchSize) {
		// A negative desiredBatchSize here leaves rows per batch at the default.
		this(outputStream, table, maxDictionaryBytes, desiredBatchSize, -1);
	}

	/**
	 * Creates an ArrowWriter for the given source {@link Table}. The table should not have any
	 * columns of category {@link com.solrevex.belt.column.Column.Category#FLOAT}.
	 * 
	 * @param outputStream
	 *            Outputstream to write to.
	 * @param t
	 *            Table to write
	 * @param maxDictionaryBytes
	 *            is the maximum number of bytes in a dictionary. If the dictionary is larger than
	 *            this it will not be written. The maximum is {@link #MAX_BUFFER_SIZE}.
	 * @param desiredBatchSize
	 *            batch size to compute the maximum number of rows we can write in one batch
	 * @param rowsPerBatch
	 *            Number of rows per batch that is written.
	 */
	private BeltToArrowWriter(OutputStream outputStream, Table t, int maxDictionaryBytes, long desiredBatchSize,
			int rowsPerBatch) {
		// Check parameter
		this.desiredMaxDictionaryBytes = maxDictionaryBytes >= 0 && maxDictionaryBytes <= MAX_BUFFER_SIZE ? maxDictionaryBytes : MAX_BUFFER_SIZE;
		// Any negative size becomes -1, meaning no limit. A size of 0 is kept and takes the
		// size-limited path.
		this.desiredBatchSize = desiredBatchSize < 0 ? -1 : desiredBatchSize;
		// Values of 0 or below fall back to 1,000,000 rows.
		this.rowsPerBatch = rowsPerBatch > 0 ? rowsPerBatch : DEFAULT_ROWS_PER_BATCH;
		// Init state
		nWritten = -1;
		closed = false;
		// Init data
		this.table = t;
		// Order matters here. createSchema reads dictionaryVectors and fills dictionaryProvider,
		// so both must exist before it runs. The root needs the schema, and the writer needs the
		// root and the provider.
		try {
			AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
				allocator = new RootAllocator();
				dictionaryVectors = new ArrayList<>();
				createDictionaries(t);
				dictionaryProvider = new DictionaryProvider.MapDictionaryProvider();
				schema = createSchema(t);
				root = VectorSchemaRoot.create(schema, allocator);
				writer = new ArrowStreamWriter(root, dictionaryProvider, outputStream);
				return null;
			});
			// For vector allocation
			maxTextStrings = new HashMap<>();
			// This must run after createDictionaries, because nominal columns count as text only when
			// their dictionary vector is null.
			globalMaxString = maxStringInColumns(t, maxTextStrings);
		} catch (RuntimeException e) {
			releaseOnFailure();
			throw e;
		}
	}

	/**
	 * Releases the vectors and the allocator created so far when construction does not complete.
	 */
	private void releaseOnFailure() {
		if (dictionaryVectors != null) {
			for (ValueVector vec : dictionaryVectors) {
				if (vec != null) {
					vec.close();
				}
			}
		}
		if (root != null) {
			root.close();
		}
		if (allocator != null) {
			allocator.close();
		}
	}

	/**
	 * Writes the next batch.
	 * 
	 * @throws IOException
	 *             if the next batch is empty or underlying {@link ArrowStreamWriter} throws an
	 *             exception
	 */
	public void writeNextBatch() throws IOException {
		if (!hasNext()) {
			throw new IOException("Bug: Cannot provide next batch. No more batches available.");
		} else if (closed) {
			throw new IOException("Bug: Cannot provide next batch. ArrowWriter has been closed.");
		} else {
			// PrivilegedAction cannot throw checked exceptions, so writeNextBatchInternal returns
			// the IOException and it is rethrown here.
			IOException ioException = AccessController.doPrivileged((PrivilegedAction<IOException>) this::writeNextBatchInternal);
			if (ioException != null) {
				throw ioException;
			}
		}
	}

	/**
	 * Ends the current stream/closes the underlying channel and closes all vector copies
	 */
	@Override
	public synchronized void close() {
		// Repeated calls do nothing. The allocator is closed last, after every vector allocated
		// from it has been released.
		if (!closed) {
			closed = true;
			writer.close();
			for (ValueVector vec : dictionaryVectors) {
				if (vec != null) {
					vec.close();
				}
			}
			root.close();
			allocator.close();
			table = null; //NOPMD
			writer = null; //NOPMD
		}
	}

	/**
	 * Returns true as long as there are more batches to be written
	 * 
	 * @return true as long as there are more batches to be written
	 */
	public boolean hasNext() {
		// closed is tested first so that hasNext does not dereference the table, which close sets
		// to null.
		return !closed && nWritten < table.height();
	}

	/**
	 * Creates the dictionaries for columns of type {@link ColumnType#NOMINAL}
	 *
	 * The logic to check if a dictionary with a certain mapping is too large is in
	 * {@link #createDictionary(com.solrevex.belt.column.Dictionary, BufferAllocator)}
	 *
	 * @param t
	 *            Table containing possible dictionaries
	 */
	private void createDictionaries(Table t) {
		for (int i = 0; i < t.width(); i++) {
			// dictionaryVectors has exactly one entry per column index. The entry is null for
			// non-nominal columns and for dictionaries that were too large.
			if (ColumnType.NOMINAL.equals(t.column(i).type())) {
				FieldVector dictionaryVector = createDictionary(t.column(i).getDictionary(), allocator);
				dictionaryVectors.add(dictionaryVector);
			} else {
				dictionaryVectors.add(null);
			}
		}
	}

	/**
	 * Creates a built schema for the given table by iterating the {@link ColumnType}s of this
	 * table. In the end this returns {@link Schema} for a {@link Table}
	 *
	 * @param t
	 *            Belt table with columns
	 * @return schema of the columns in the table
	 */
	private Schema createSchema(Table t) {
		List<Field> fields = new ArrayList<>(t.width());
		for (int i = 0; i < t.width(); i++) {
			Field field = mapColumnType(t, i);
			// If dictionary vector is not null and the mapping of that dictionary is not null, put
			// that dictionary into a map dictionary provider
			if (dictionaryVectors.get(i) != null && field.getDictionary() != null) {
				dictionaryProvider.put(new Dictionary(dictionaryVectors.get(i), field.getDictionary()));
			}
			fields.add(field);
		}
		// The Schema acts as main storage of the IPC arrow messages
		return new Schema(fields, null);
	}

	/**
	 * Maps a {@link ColumnType} to an arrow intermediate representation by iterating the whole
	 * column.
	 *
	 * @param t
	 *            Belt table to map and iterate columns containing the type
	 * @param colIndex
	 *            the index of the column that we want to determine to type for to
	 * @return the mapped type of the column as an arrow intermediate representation
	 */
	private Field mapColumnType(Table t, int colIndex) {
		String colname = t.label(colIndex);
		ColumnType<?> coltype = t.column(colIndex).type();
		Map<String, String> metaData = extractMetaData(t, colname, coltype);
		FieldType fieldtype;

		// Arrow double
		if (ColumnType.REAL.equals(coltype)) {
			fieldtype = new FieldType(true, new ArrowType.FloatingPoint(FloatingPointPrecision.DOUBLE), null,
					metaData);
		} else if (ColumnType.INTEGER_53_BIT.equals(coltype)) {
			// Arrow Int64 cannot hold infinity, so an integer column with any infinite value is
			// written as double. This scans the whole column.
			if (containsInfiniteValues(t, coltype, colIndex)) {
				fieldtype = new FieldType(true, new ArrowType.FloatingPoint(FloatingPointPrecision.DOUBLE), null,
						metaData);
			} else {
				fieldtype = new FieldType(true, new ArrowType.Int(64, true), null, metaData);
			}
		} else if (ColumnType.TEXT.equals(coltype)) {
			fieldtype = new FieldType(true, new ArrowType.Utf8(), null, metaData);
		} else if (ColumnType.NOMINAL.equals(coltype)) {
			int dictSize = t.column(colIndex).getDictionary().size();
			// Only a two-value boolean dictionary holding exactly "True" and "False", with "True"
			// positive, becomes an Arrow Bool. Other boolean dictionaries stay encoded and are
			// marked by RM_BOOLEAN metadata.
			if (dictSize == 2 && t.column(colIndex).getDictionary().isBoolean()
					&& Set.of(t.column(colIndex).getDictionary().get(1), t.column(colIndex).getDictionary().get(2))
							.equals(Set.of("True", "False"))
					&& "True".equals(t.column(colIndex).getDictionary()
							.get(t.column(colIndex).getDictionary().getPositiveIndex()))) {
				fieldtype = new FieldType(true, new ArrowType.Bool(), null, metaData);
			} else {
				if (dictionaryVectors.get(colIndex) == null) {
					LogService.getRoot().warning(() -> "dictionary of column '" + t.label(colIndex)
							+ "' too big for Arrow, sending as text column");
					fieldtype = new FieldType(true, new ArrowType.Utf8(), null, metaData);
				} else {
					// Which fits the dictionary best
					ArrowType.Int typeNew = new ArrowType.Int(Integer.SIZE, true);
					// The smallest signed index type that holds the dictionary size is used. For
					// example, 100 values use 8 bits, 200 values use 16 bits, and 40,000 values
					// use 32 bits.
					if (dictSize <= Byte.MAX_VALUE) {
						typeNew = new ArrowType.Int(Byte.SIZE, true);
					} else if (dictSize <= Short.MAX_VALUE) {
						typeNew = new ArrowType.Int(Short.SIZE, true);
					}

					// The column index serves as the dictionary id, so ids are unique per schema.
					DictionaryEncoding dictionary = new DictionaryEncoding(colIndex, false, typeNew);

					fieldtype = new FieldType(true, typeNew, dictionary, metaData);
				}
			}
		} else if (ColumnType.TIME.equals(coltype)) {
			fieldtype = new FieldType(true, new ArrowType.Duration(TimeUnit.NANOSECOND), null, metaData);
		} else if (ColumnType.DATETIME.equals(coltype)) {
			DateTimeColumn column = (DateTimeColumn) t.column(colIndex);
			// Without sub-second values, seconds suffice. Otherwise the unit depends on the range
			// of values present.
			if (!column.hasSubSecondPrecision()) {
				fieldtype = new FieldType(true, new ArrowType.Timestamp(TimeUnit.SECOND, "utc"), null, metaData);

			} else {
				TimeUnit unit = unitForBiggestDate(t, colIndex);
				fieldtype = new FieldType(true, new ArrowType.Timestamp(unit, "utc"), null, metaData);

			}
		} else if (ColumnType.TEXTLIST.equals(coltype) || ColumnType.TEXTSET.equals(coltype)) {
			// The list itself is declared non-nullable, and only its text elements may be null.
			// Returning early here is needed because list fields require a child field.
			FieldType listFieldType = new FieldType(false, new ArrowType.List(), null, metaData);
			Field innerField = new Field("text", new FieldType(true, new ArrowType.Utf8(), null, null), null);
			return new Field(colname, listFieldType, Collections.singletonList(innerField));
		} else if (ColumnType.REALARRAY.equals(coltype)) {
			FieldType arrayFieldType = new FieldType(false, new ArrowType.List(), null, metaData);
			Field innerField = new Field("real",
					new FieldType(true, new ArrowType.FloatingPoint(FloatingPointPrecision.DOUBLE), null, null), null);
			return new Field(colname, arrayFieldType, Collections.singletonList(innerField));
		} else {
			throw new IllegalArgumentException("Unknown column type " + coltype);
		}
		return new Field(colname, fieldtype, null);
	}

	/**
	 * Writes arrow batch.
	 *
	 * @return IOException or null if writing was successful
	 */
	private IOException writeNextBatchInternal() {
		try {
			// If no rows written flush schema first
			long schemaBytesWritten = 0;
			// Only the first call starts the stream and measures the schema and dictionary bytes.
			// Later calls pass 0, which rowsPerBatch relies on.
			if (nWritten == -1) {
				writer.start();
				nWritten = 0;
				schemaBytesWritten = writer.bytesWritten();
			}

			// Get chunk
			int nMaxRows = rowsPerBatch(schemaBytesWritten);
			// nRows can be 0, for an empty table or when the schema and dictionaries alone exceed
			// desiredBatchSize. An empty batch is still written.
			int nRows = Math.min(nMaxRows, table.height() - nWritten);
			root.setRowCount(nRows);

			// More rows to write?
			if (nRows > 0) {
				writeToArrowVectorInBatch(nWritten, nRows);
			}
			nWritten += nRows;

			// Flush arrow writer/batch
			writer.writeBatch();

			// Clear vectors and end the stream if there are no more rows to write
			for (FieldVector fieldVec : root.getFieldVectors()) {
				// Buffers are released after every batch, so allocateMemory sizes the next batch
				// from scratch.
				fieldVec.clear();
			}
			if (!hasNext()) {
				writer.end();
			}
			return null;
		} catch (IOException e) {
			return e;
		}
	}

	/**
	 * Generates an arrow batch with the given {@code nRows} elements from the given offset starting
	 * at {@code startOffset}
	 *
	 * @param startOffset
	 *            offset which is first to be written.
	 * @param nRows
	 *            number of elements to be written
	 */
	private void writeToArrowVectorInBatch(int startOffset, int nRows) {
		for (int i = 0; i < table.width(); i++) {
			FieldVector vec = root.getVector(schema.getFields().get(i));
			allocateMemory(vec, nRows, i);

			Column col = table.column(i);
			try {
				Converters.INSTANCE.writeBatch(col, vec, startOffset, nRows);
			} catch (IllegalArgumentException e) {
				// Converter lookup failures and oversized buffers are rethrown with the column
				// name and type added.
				throw new IllegalArgumentException("No converters found for column '"
						+ schema.findField(table.label(i)).getName() + "' of type '" + col.type() + "'", e);
			} catch (OversizedAllocationException e) {
				throw new IllegalArgumentException(
						"Column '" + schema.findField(table.label(i)).getName() + "' is too big to write", e);
			}
			// The value count is set after conversion, so the written batch covers exactly nRows.
			vec.setValueCount(nRows);
		}
	}

	/**
	 * Allocates a memory in a to-write contiguous buffer memory for the given {@code vector}
	 * depending on its type and the given {@code nRows} and the index of the corresponding column.
	 *
	 * @param vector
	 *            to determine the type of to allocate memory. The allocator for dictionaries
	 *            allocates memory within the nodes of the vector so we can skip those.
	 * @param nRows
	 *            number of rows to allocate at once
	 * @param columnIndex
	 *            the index of the column to which {@code vector} is assigned to
	 */
	private void allocateMemory(FieldVector vector, int nRows, int columnIndex) {
		// Fixed-width vectors need exactly nRows slots. Variable-width data is sized as nRows ×
		// the per-value byte estimate, computed in long so the product does not overflow int.
		if (vector instanceof FixedWidthVector) {
			((FixedWidthVector) vector).allocateNew(nRows);
		} else if (vector instanceof VarCharVector) {
			int maxBytes = globalMaxString;
			Integer maxBytesInMap = maxTextStrings.get(columnIndex);
			if (maxBytesInMap != null) {
				maxBytes = maxBytesInMap;
			}
			((VarCharVector) vector).allocateNew(nRows * (long) maxBytes, nRows);
		} else if (vector instanceof ListVector
				&& (table.column(columnIndex).type().id() == Column.TypeId.TEXT_LIST
						|| table.column(columnIndex).type().id() == Column.TypeId.TEXT_SET)) {
			// For text lists and sets, the child VARCHAR vector is sized with the per-row total of
			// all elements. Real arrays take the default allocation in the last branch.
			vector.allocateNew();
			int maxBytes = globalMaxString;
			Integer maxBytesInMap = maxTextStrings.get(columnIndex);
			if (maxBytesInMap != null) {
				maxBytes = maxBytesInMap;
			}
			((VarCharVector) ((ListVector) vector)
					.addOrGetVector(FieldType.nullable(Types.MinorType.VARCHAR.getType()))
					.getVector()).allocateNew(nRows * (long) maxBytes, nRows);
		} else {
			vector.allocateNew();
		}
	}

	/**
	 * Retrieves the maximum number of bytes that are in any column of type
	 * {@link ColumnType#NOMINAL}, {@link ColumnType#TEXTLIST}. The resulting maxSize represents a
	 * suitable size for any of these so-called "allocation strings".
	 *
	 * @param table
	 *            to check its columns
	 * @return maximum of bytes in any of the columns
	 */
	private int maxStringInColumns(Table table, Map<Integer, Integer> maxTextStrings) {
		// Sizes are counted in Java chars and multiplied by 4 when stored, as an upper bound on
		// UTF-8 bytes. The floor of 4 chars gives every column at least 16 bytes per value, so
		// globalMaxString is never 0 for the divisions in rowsPerBatch.
		int globalMax = 4; // We need at least 4 bytes per string. Even if it is empty.
		for (int columnIndex = 0; columnIndex < table.width(); columnIndex++) {
			ColumnType<?> type = table.column(columnIndex).type();
			// By operator precedence this is (nominal without a dictionary vector) or text.
			// Dictionary-encoded nominal columns store only indices and are skipped.
			if (type == ColumnType.NOMINAL && dictionaryVectors.get(columnIndex) == null || type == ColumnType.TEXT) {
				int maxString = getMaxTextString(table, columnIndex);
				if (maxString > globalMax) {
					globalMax = maxString;
				}
				// Example: a longest value of 10 chars gives 40 bytes for this column. Columns
				// with no entry here fall back to globalMaxString.
				maxTextStrings.put(columnIndex, (int) Math.min(MAX_BUFFER_SIZE, maxString * 4L));
			} else if (type == ColumnType.TEXTLIST) {
				int maxString = getMaxTextlistString(table, columnIndex);
				if (maxString > globalMax) {
					globalMax = maxString;
				}
				maxTextStrings.put(columnIndex, (int) Math.min(MAX_BUFFER_SIZE, maxString * 4L));
			} else if (type == ColumnType.TEXTSET) {
				int maxString = getMaxTextsetString(table, columnIndex);
				if (maxString > globalMax) {
					globalMax = maxString;
				}
				maxTextStrings.put(columnIndex, (int) Math.min(MAX_BUFFER_SIZE, maxString * 4L));
			} else if (type == ColumnType.REALARRAY) {
				int maxElements = getMaxRealarrayElements(table, columnIndex);
				// Elements are counted twice, so the final multiplication by 4 gives 8 bytes per
				// double. For example, at most 5 elements becomes 10 here and 40 bytes in the
				// result.
				if (maxElements * 2L > globalMax) {
					long possibleMax = maxElements * 2L;
					globalMax = (int) Math.min(Integer.MAX_VALUE, possibleMax);
				}
				// The per-column entry exists only when a batch size is set. Otherwise
				// getBytesPerRow and allocation use globalMaxString for this column.
				if (desiredBatchSize > 0) {
					// Each realarray element is a double (8 bytes)
					maxTextStrings.put(columnIndex, (int) Math.min(MAX_BUFFER_SIZE, maxElements * 8L));
				}
			}
		}
		// The result is globalMax chars times 4, capped at MAX_BUFFER_SIZE, so multiplying it by a
		// row count in allocateMemory needs a long.
		return (int) Math.min(MAX_BUFFER_SIZE, globalMax * 4L);
	}

	/**
	 * Number of rows for the current batch.
	 */
	private int rowsPerBatch(long schemaBytesWritten) {
		// later batches use the number of rows computed for the first batch
		if (rowsInLaterBatches > 0) {
			// rowsInLaterBatches stays 0 until a row count is fixed. From then on every batch uses
			// it.
			return rowsInLaterBatches;
		}
		// uses 0 if the schema or the dictionaries already exceed the desired batch size
		if (desiredBatchSize != -1) {
			long targetBatchSize = desiredBatchSize;
			if (schemaBytesWritten > 0) {
				if (schemaBytesWritten > targetBatchSize) {
					// Results of 0 are never cached, so the next call recomputes with the full
					// budget.
					return 0;
				} else {
					targetBatchSize -= schemaBytesWritten;
				}
				long dictSizes = 0;
				for (var fieldVector : dictionaryVectors) {
					if (fieldVector != null) {
						dictSizes += fieldVector.getBufferSize();
						// Each dictionary is charged its buffer size plus 200 bytes.
						dictSizes += 200; // rough estimate on metadata
					}
				}
				if (dictSizes > targetBatchSize) {
					return 0;
				} else {
					targetBatchSize -= dictSizes;
				}
			}
			// subtract overhead
			targetBatchSize = subtractMessageOverhead(targetBatchSize);
			// When the schema was just written this batch gets no rows. On the next call
			// schemaBytesWritten is 0, so one row per batch is fixed for the rest of the stream
			// and writing still progresses.
			if (targetBatchSize < 0) {
				// when the overhead is bigger than the total batch size, the first batch should
				// contain the first row
				if (schemaBytesWritten == 0L) {
					rowsInLaterBatches = 1;
					return 1;
				} else {
					return 0;
				}
			}
			int calculatedRows = getCalculatedRows(targetBatchSize);
			// The row count is cached only when it was computed without subtracting the schema.
			// The first batch may therefore hold fewer rows than the batches after it.
			if (schemaBytesWritten == 0L) {
				rowsInLaterBatches = calculatedRows;
			}
			return calculatedRows;
		} else {
			// with no size limit each batch has the same number of rows
			rowsInLaterBatches = Math.min(rowsPerBatch, Math.max(1, MAX_BUFFER_SIZE / globalMaxString));
			return rowsInLaterBatches;
		}
	}

	/**
	 * Subtract the per-column and per-batch overhead resulting from meta data, column names,
	 * possible per column metadata etc.
	 */
	private long subtractMessageOverhead(long targetBatchSize) {
		// Example: 10 columns cost 100 + 10 × 48 = 580 bytes, before the per-type additions below.
		targetBatchSize -= 100L; // overhead for headers
		targetBatchSize -= table.width() * 3L * 16L; // column names and other per-column overhead
		for (int i = 0; i < table.width(); i++) {
			Column.TypeId typeId = table.column(i).type().id();
			if (typeId == Column.TypeId.TEXT || typeId == Column.TypeId.NOMINAL && dictionaryVectors.get(i) == null) {
				targetBatchSize -= 16; // offsets message overhead (rough estimate)
			} else if (typeId == Column.TypeId.TEXT_LIST || typeId == Column.TypeId.TEXT_SET) {
				targetBatchSize -= 64; // value offsets plus list offsets message overhead (rough estimate)
			} else if (typeId == Column.TypeId.REAL_ARRAY) {
				targetBatchSize -= 48; // value offsets plus list offsets plus field node message overhead
			}
		}
		return targetBatchSize;
	}

	/**
	 * Calculates the number of rows that fit in a batch of {@code targetBatchSize} bytes.
	 */
	private int getCalculatedRows(long targetBatchSize) {
		long bytesPerRow = getBytesPerRow();

		// Example: a 10,000-byte target and three 8-byte columns give 24 bytes per row and 416
		// rows. Adding the per-column validity bytes (ceil(416/8) = 52, rounded to 56, times 3 =
		// 168) makes 10,152, so the loop steps down to 409 rows (9,816 + 168 = 9,984).
		long possibleRows = (long) Math.floor(((double) targetBatchSize) / bytesPerRow);
		// each multiple of 64 needs an additional long (8 bytes) for the validity buffer
		while (DataSizeRoundingUtil.roundUpTo8Multiple((long) Math.ceil(possibleRows * 0.125)) * table.width()
				+ possibleRows * bytesPerRow > targetBatchSize && possibleRows > 1) {
			possibleRows -= 1;
		}
		long rowsInBatch = Math.max(1, possibleRows);

		// number of rows limited by the batch size and by the maximum buffer size for strings
		return (int) Math.min(rowsInBatch, Math.max(1, MAX_BUFFER_SIZE / globalMaxString));
	}

	/**
	 * Heuristic estimate of bytes per row in the arrays that are used for the Arrow vectors.
	 */
	private long getBytesPerRow() {
		long bytesPerRow = 0L;
		for (int columnIndex = 0; columnIndex < table.width(); columnIndex++) {
			Column.TypeId typeId = table.column(columnIndex).type().id();
			FieldVector fieldVector = root.getVector(schema.getFields().get(columnIndex));
			// Variable-width columns count their byte estimate plus 4-byte offsets. Lists add 4
			// bytes for list offsets. Real arrays have no value offsets, because doubles are fixed
			// width.
			if (fieldVector instanceof VarCharVector || typeId == Column.TypeId.TEXT_LIST
					|| typeId == Column.TypeId.TEXT_SET || typeId == Column.TypeId.REAL_ARRAY) {
				int maxBytes = globalMaxString;
				Integer maxBytesInMap = maxTextStrings.get(columnIndex);
				if (maxBytesInMap != null) {
					maxBytes = maxBytesInMap;
				}
				bytesPerRow += maxBytes; // actual length of strings
				if (typeId != Column.TypeId.REAL_ARRAY) {
					bytesPerRow += 4L; // value offsets
				}
				if (typeId == Column.TypeId.TEXT_LIST || typeId == Column.TypeId.TEXT_SET
						|| typeId == Column.TypeId.REAL_ARRAY) {
					bytesPerRow += 4L; // list indices buffer
				}
			} else if (fieldVector instanceof BaseFixedWidthVector) {
				// Dictionary-encoded nominal columns land here, costing only their 1-, 2- or
				// 4-byte index width.
				bytesPerRow += ((BaseFixedWidthVector) fieldVector).getTypeWidth();
			} else {
				// long values
				bytesPerRow += 8L;
			}
		}
		return bytesPerRow;
	}

	/**
	 * Creates the mapping in a dictionary encoded {@link FieldVector} and stores it in a to-write
	 * contiguous buffer memory. This method will return null if the transferred mapping is too
	 * large. This will be ensured by a byte counter that counts the size of encoded entries of the
	 * dictionary encoded vector. Therefore a dictionary encoding is only returned if the size of
	 * the encoded dictionary in bytes is not exceeding the maximum size in bytes that is defined by
	 * the {@link #desiredMaxDictionaryBytes} field.
	 * 
	 * @param mapping
	 *            arrow dictionaries that are extracted from each column of columnType
	 *            {@link ColumnType#NOMINAL}
	 * @param allocator
	 *            for memory allocation
	 * @return created dictionary encoded {@link FieldVector}.
	 */
	private FieldVector createDictionary(com.solrevex.belt.column.Dictionary mapping, BufferAllocator allocator) {
		// Belt dictionary indices start at 1, so Arrow index j holds Belt value j + 1. Null values
		// leave their slot unset.
		int nEntries = mapping.size();
		// Check size in specific data structures
		byte[][] encoded = new byte[nEntries][];
		long nBytes = 0;
		for (int j = 0; j < nEntries; j++) {
			String val = mapping.get(j + 1);
			if (val != null) {
				byte[] encodedVal = val.getBytes(StandardCharsets.UTF_8);
				nBytes += encodedVal.length;
				// Bytes are summed in UTF-8 as values are encoded, and the method stops as soon as
				// the limit is passed. A null result makes mapColumnType send the column as text.
				if (nBytes > desiredMaxDictionaryBytes) {
					return null;
				}
				encoded[j] = encodedVal;
			}
		}

		// Copy data
		VarCharVector dictionaryVectorTemp = new VarCharVector("dictionary", allocator);
		try {
			dictionaryVectorTemp.allocateNew(nBytes, nEntries);
		} catch (OversizedAllocationException e) {
			// An allocation the vector cannot hold is treated like an oversized dictionary, and
			// the column falls back to text.
			LogService.getRoot().log(Level.FINE, "dictionary too big", e);
			return null;
		}
		for (int j = 0; j < nEntries; j++) {
			byte[] encodedVal = encoded[j];
			if (encodedVal != null) {
				dictionaryVectorTemp.set(j, encodedVal);
			}
		}
		dictionaryVectorTemp.setValueCount(nEntries);
		return dictionaryVectorTemp;
	}

	private static boolean containsInfiniteValues(Table t, ColumnType<?> coltype, int colIndex) {
		if (coltype == ColumnType.REAL || coltype == ColumnType.INTEGER_53_BIT) {
			NumericReader reader = Readers.numericReader(t.column(colIndex));
			while (reader.hasRemaining()) {
				double rawValue = reader.read();
				if (Double.isInfinite(rawValue)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Nulls are skipped. A value outside the millisecond range returns SECOND at once. A value
	 * outside only the nanosecond range lowers the unit to MILLISECOND, which then stays, and the
	 * unit != MILLISECOND test warns only once.
	 */
	private static TimeUnit unitForBiggestDate(Table t, int colIndex) {
		// contains nano: test if it contains date times that need nanoseconds
		TimeUnit unit = TimeUnit.NANOSECOND;
		ObjectReader<Instant> reader = Readers.objectReader(t.column(colIndex), Instant.class);
		while (reader.hasRemaining()) {
			Instant value = reader.read();
			if (value != null) {
				if (value.isAfter(DateTimeMillisConverter.MAX_TIMESTAMP_MILLIS)
						|| value.isBefore(DateTimeMillisConverter.MIN_TIMESTAMP_MILLIS)) {
					// dates outside the millis limit can only be stored with second precision
					LogService.getRoot().warning(() -> "datetime " + value + " is too big, column '" + t.label(colIndex)
							+ "' can only be stored with second precision.");
					return TimeUnit.SECOND;
				} else if ((value.isAfter(DateTimeNanoConverter.MAX_TIMESTAMP_NANO)
						|| value.isBefore(DateTimeNanoConverter.MIN_TIMESTAMP_NANO))
						&& unit != TimeUnit.MILLISECOND) {
					// set the maximum unit to millis
					LogService.getRoot().warning(() -> "datetime " + value + " is too big, column '" + t.label(colIndex)
							+ "' can only be stored with millisecond precision.");
					unit = TimeUnit.MILLISECOND;
				}
			}
		}
		return unit;
	}

	/**
	 * Returns a map containing the metadata retrieved by the {@link com.solrevex.belt.table.Table}
	 * 
	 * @param table
	 *            the table
	 * @param columnName
	 *            the column name to get the metadata of
	 * @param columnType
	 *            the type of the column
	 * @return the metadata map of the column
	 */
	private static Map<String, String> extractMetaData(Table table, String columnName, ColumnType<?> columnType) {
		// A later role or reference overwrites an earlier one under the same key. Metadata with no
		// registered converter is logged and dropped.
		Map<String, String> metadata = new HashMap<>();
		List<ColumnMetaData> metaDataList = table.getMetaData(columnName);
		List<ColumnMetaData> otherMetaData = new ArrayList<>();
		for (ColumnMetaData columnMD : metaDataList) {
			if (columnMD instanceof ColumnRole) {
				metadata.put(BeltToArrowWriter.RM_ROLE, columnMD.toString());
			} else if (columnMD instanceof ColumnReference) {
				ColumnReference reference = (ColumnReference) columnMD;
				metadata.put(BeltToArrowWriter.RM_REFERENCE, reference.getColumn());
				if (reference.getValue() != null) {
					metadata.put(BeltToArrowWriter.RM_REFERENCE_VALUE, reference.getValue());
				}
			} else {
				otherMetaData.add(columnMD);
			}
		}
		for (ColumnMetaData columnMD : otherMetaData) {
			MetaDataConverter converter = MetaDataConverterRegistry.INSTANCE.getWriteConverter(columnMD.getClass());
			if (converter != null) {
				MetaDataConverter.IdentifierAndValue write = converter.write(columnMD);
				metadata.put(BeltToArrowWriter.RM_PREFIX + write.getIdentifier(), write.getValue());
			} else {
				LogService.getRoot().warning("No converter registered for writing metadata of class "
						+ columnMD.getClass().getName() + " to arrow");
			}
		}
		// RM_TYPE is always present, so every field carries its Belt type id.
		metadata.put(BeltToArrowWriter.RM_TYPE, columnType.id().toString());

		if (table.column(columnName).type().category() == Column.Category.CATEGORICAL
				&& table.column(columnName).getDictionary().isBoolean()) {
			metadata.put(RM_BOOLEAN, Boolean.TRUE.toString());
			com.solrevex.belt.column.Dictionary dictionary = table.column(columnName).getDictionary();
			String value = dictionary.get(dictionary.getPositiveIndex());
			// RM_BOOLEAN_POSITIVE is written only when a positive value exists.
			if (value != null) {
				metadata.put(RM_BOOLEAN_POSITIVE, value);
			}
		}
		return metadata;
	}

	/**
	 * Gets the maximum string length of the text column with the given column index.
	 *
	 * @param table
	 *            the table containing the column
	 * @param columnIndex
	 *            column index
	 * @return the max string length of any string in the column. Or 0 if the column is empty or
	 *         only contains nulls.
	 */
	private static int getMaxTextString(Table table, int columnIndex) {
		int maxString = 0;
		ObjectReader<String> reader = Readers.objectReader(table.column(columnIndex), String.class);
		while (reader.hasRemaining()) {
			String value = reader.read();
			if (value != null && maxString < value.length()) {
				maxString = value.length();
			}
		}
		return maxString;
	}

	/**
	 * Gets the maximum string length of the textlist column with the given column index.
	 *
	 * @param table
	 *            the table containing the column
	 * @param columnIndex
	 *            column index
	 * @return the max string length of any string in the column. Or 0 if the column is empty or
	 *         only contains nulls.
	 */
	private static int getMaxTextlistString(Table table, int columnIndex) {
		int maxString = 0;
		ObjectReader<TextList> reader = Readers.objectReader(table.column(columnIndex), TextList.class);
		while (reader.hasRemaining()) {
			TextList value = reader.read();
			if (value != null) {
				// Lengths are summed in a long, so the cast below is safe once the sum is known to
				// be at most MAX_BUFFER_SIZE. The comparison is in chars, not bytes.
				long totalLength = 0;
				for (String string : value) {
					totalLength += string.length();
				}
				if (totalLength > MAX_BUFFER_SIZE) {
					throw new IllegalArgumentException("Text list column '" + table.label(columnIndex)
							+ "' has entries too big for writing. Try splitting it into multiple text columns.");
				} else if (totalLength > maxString) {
					maxString = (int) totalLength;
				}
			}
		}
		return maxString;
	}

	/**
	 * Gets the maximum string length of the textset column with the given column index.
	 *
	 * @param table
	 *            the table containing the column
	 * @param columnIndex
	 *            column index
	 * @return the max string length of any string in the column. Or 0 if the column is empty or
	 *         only contains nulls.
	 */
	private static int getMaxTextsetString(Table table, int columnIndex) {
		int maxString = 0;
		ObjectReader<TextSet> reader = Readers.objectReader(table.column(columnIndex), TextSet.class);
		while (reader.hasRemaining()) {
			TextSet value = reader.read();
			if (value != null) {
				// Same rule as for text lists: the sum is in a long, compared in chars, and a
				// too-large entry fails the whole write.
				long totalLength = 0;
				for (String string : value) {
					totalLength += string.length();
				}
				if (totalLength > MAX_BUFFER_SIZE) {
					throw new IllegalArgumentException("Text set column '" + table.label(columnIndex)
							+ "' has entries too big for writing. Try splitting it into multiple text columns.");
				} else if (totalLength > maxString) {
					maxString = (int) totalLength;
				}
			}
		}
		return maxString;
	}

	/**
	 * Gets the maximum number of elements in any entry of the realarray column with the given
	 * column index.
	 *
	 * @param table
	 *            the table containing the column
	 * @param columnIndex
	 *            column index
	 * @return the max number of elements of any array in the column. Or 0 if the column is empty
	 *         or only contains nulls.
	 */
	private static int getMaxRealarrayElements(Table table, int columnIndex) {
		int maxElements = 0;
		ObjectReader<RealArray> reader = Readers.objectReader(table.column(columnIndex), RealArray.class);
		while (reader.hasRemaining()) {
			RealArray read = reader.read();
			if (read != null) {
				int length = read.size();
				if (length > maxElements) {
					maxElements = length;
				}
			}
		}
		return maxElements;
	}

}
