package com.lanveto.ai.samples.operator;

import com.solrevex.adaption.belt.IOTable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.storage.hdf5.Hdf5TableReader;
import com.solrevex.storage.hdf5.HdfReaderException;
import com.solrevex.tools.DirectoryService;
import com.solrevex.tools.FileUtils;
import com.solrevex.tools.LogService;
import com.solrevex.tools.belt.BeltTools;
import com.solrevex.tools.plugin.Plugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

/**
 * An operator to generate various data samples. The samples are bundled with this plugin as HDF5 tables and are
 * copied to a version-specific cache directory in the extension workspace before they are read.
 *
 */
public class GenerateDataSampleOperator extends Operator {

	/**
	 * the ID of the extension providing the sample data
	 */
	private static final String EXTENSION_ID = "rmx_samples";

	/**
	 * the suffix of all HDF5 tables
	 */
	private static final String TABLE_SUFFIX = ".rmhdf5table";

	/**
	 * the key of the parameter selecting the sample type
	 */
	private static final String PARAMETER_SAMPLE = "sample";

	/**
	 * the values of the category parameter for creating samples
	 */
	private static final String[] PARAMETER_SAMPLE_VALUES = {"Deals", "Deals-Testset", "Golf", "Golf-Testset", "Iris",
															 "Labor-Negotiations", "Market-Data", "Polynomial",
															 "Products", "Purchases", "Ripley-Set", "Sonar", "Titanic",
															 "Titanic Training", "Titanic Unlabeled", "Transactions",
															 "Weighting",};

	/**
	 * the version of this extension for this specific run; used to separate the cached tables of different versions
	 * of the extension
	 */
	private static final String VERSION = getExtensionVersion();

	/**
	 * the version-specific directory in which the sample tables are cached
	 */
	private static final Path TABLE_CACHE_DIR;

	// prepare HDF5 table caches
	static {
		Path extensionWorkspaceDir = DirectoryService.getExtensionWorkspaceDir(EXTENSION_ID);
		// VERSION is declared above this block, so it is already set here; moving its declaration
		// below the block would leave it null when this line runs.
		TABLE_CACHE_DIR = extensionWorkspaceDir.resolve(VERSION);
		// Runs after TABLE_CACHE_DIR is assigned, because prepareCachingDir reads that field.
		prepareCachingDir(extensionWorkspaceDir);
	}

	/**
	 * the metadata cache
	 */
	private static final Map<String, TableMetaData> METADATA_CACHE = new HashMap<>();

	private final OutputPort tableOutput = getOutputPorts().createPort("table");

	public GenerateDataSampleOperator(final OperatorDescription description) {
		super(description);
		// Metadata comes only from the table header, so process design does not load full tables.
		getTransformer().addRule(this::updateTableMetaData);
	}

	@Override
	public void doWork() throws OperatorException {
		// getParameterAsInt returns the selected index into PARAMETER_SAMPLE_VALUES.
		String parameterValue = PARAMETER_SAMPLE_VALUES[getParameterAsInt(PARAMETER_SAMPLE)];
		Path tableFile = getTableFile(parameterValue);
		try {
			IOTable readTable = Hdf5TableReader.read(tableFile, BeltTools.getContext(this));
			tableOutput.deliver(readTable);
		} catch (HdfReaderException | IOException e) {
			throw new UserError(this, e, "samples.read_sample", parameterValue);
		}
	}

	@Override
	public List<ParameterType> getParameterTypes() {
		List<ParameterType> types = super.getParameterTypes();
		ParameterType type =
				new ParameterTypeCategory(PARAMETER_SAMPLE, "The data sample to create", PARAMETER_SAMPLE_VALUES, 0,
						false);
		type.setOptional(false);
		types.add(type);
		return types;
	}

	/**
	 * Delivers the meta data of the selected sample. If it is not present in the cache yet, it is read from the sample
	 * table and added to the cache.
	 */
	private void updateTableMetaData() {
		String parameterValue;
		try {
			parameterValue = PARAMETER_SAMPLE_VALUES[getParameterAsInt(PARAMETER_SAMPLE)];
		} catch (UndefinedParameterError e) {
			// Falls back to the first sample, matching the category default index 0.
			parameterValue = PARAMETER_SAMPLE_VALUES[0];
		}
		// The cache is static and keyed by sample name, so all operator instances share it.
		TableMetaData metaData = METADATA_CACHE.get(parameterValue);
		if (metaData == null) {
			try {
				Path tableFile = getTableFile(parameterValue);
				metaData = Hdf5TableReader.readMetaData(tableFile, false);
				METADATA_CACHE.put(parameterValue, metaData);
			} catch (UserError | IOException e) {
				LogService.getRoot()
						.log(Level.WARNING, "Unable to read sample data for meta data: " + parameterValue, e);
				// The empty fallback is not cached, so the next metadata pass tries to read the
				// table again.
				metaData = new TableMetaData();
			}
		}
		tableOutput.deliverMD(metaData);
	}

	/**
	 * Get the sample table file from the cache, creating it if it does not exist
	 *
	 * @param parameterValue
	 * 		the identifier of the sample
	 * @return a path to the sample table
	 * @throws UserError
	 * 		if that sample table cannot be found as a resource or copied
	 */
	private Path getTableFile(String parameterValue) throws UserError {
		Path targetFile = TABLE_CACHE_DIR.resolve(parameterValue + TABLE_SUFFIX);
		// A cached file is reused without checking its contents.
		if (Files.exists(targetFile)) {
			return targetFile;
		} else {
			String resourcePath = "/com/lanveto/ai/resources/samples/" + parameterValue + TABLE_SUFFIX;
			Path tempFile = null;
			try (InputStream is = GenerateDataSampleOperator.class.getResourceAsStream(resourcePath)) {
				// getResourceAsStream returns null for a missing resource; turning that into an
				// IOException routes it through the same catch and UserError.
				if (is == null) {
					throw new IOException("Sample data resource not found: " + parameterValue);
				}
				// The table is copied to a unique file first and then moved into place in one step,
				// so the target file only ever exists with complete contents.
				tempFile = Files.createTempFile(TABLE_CACHE_DIR, parameterValue, TABLE_SUFFIX);
				try (OutputStream os = Files.newOutputStream(tempFile)) {
					is.transferTo(os);
				}
				try {
					Files.move(tempFile, targetFile, StandardCopyOption.ATOMIC_MOVE);
				} catch (IOException moveException) {
					// Another copy may have been moved into place concurrently; that one is complete.
					if (!Files.exists(targetFile)) {
						throw moveException;
					}
					FileUtils.deleteQuietly(tempFile);
				}
				return targetFile;
			} catch (IOException e) {
				// Removes a partially copied temporary file; the target file is never left truncated.
				if (tempFile != null) {
					FileUtils.deleteQuietly(tempFile);
				}
				throw new UserError(this, e, "samples.read_resource", parameterValue);
			}
		}
	}

	/**
	 * Get the extension version or {@code "unknown"} otherwise
	 *
	 * @return the extension version or {@code "unknown"} otherwise
	 */
	private static String getExtensionVersion() {
		Plugin samples = Plugin.getPluginByExtensionId(EXTENSION_ID);
		// Without the plugin, all runs share the "unknown" cache directory.
		return samples != null ? samples.getTechnicalVersion().getShortLongVersion() : "unknown";
	}

	/**
	 * Prepares our caching directory: if the {@link #TABLE_CACHE_DIR} does not exist yet, the extension workspace
	 * directory (with the caches of any other versions) is deleted and the {@link #TABLE_CACHE_DIR} is created
	 *
	 * @param extensionWorkspaceDir
	 * 		the parent dir of all cache dirs
	 */
	private static void prepareCachingDir(Path extensionWorkspaceDir) {
		// An existing cache directory for this version is kept as is, so older versions' caches
		// are only removed on the first run of a new version.
		if (!Files.exists(TABLE_CACHE_DIR)) {
			if (Files.exists(extensionWorkspaceDir)) {
				FileUtils.deleteQuietly(extensionWorkspaceDir);
			}
			try {
				Files.createDirectories(TABLE_CACHE_DIR);
			} catch (IOException e) {
				LogService.getRoot().log(Level.SEVERE, "Unable to create table cache directory: " + TABLE_CACHE_DIR,
						e);
			}
		}
	}

}
