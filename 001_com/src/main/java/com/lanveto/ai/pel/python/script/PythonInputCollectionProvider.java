package com.lanveto.ai.pel.python.script;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * {@link PythonStreamProvider} which combines all given inputs into a single {@link java.util.zip.ZipFile}.
 * Adds each input as a zip entry named {@code input_N}, where N is the input number.
 */
public final class PythonInputCollectionProvider implements PythonStreamProvider {

	private final String inputName;
	private final List<Callable<InputStream>> inputEntrySuppliers;

	/**
	 * Creates a new {@link PythonInputCollectionProvider} with the given name and callbacks providing the inputs to collect.
	 *
	 * @param inputName
	 * 		the name of the input file that will be produced
	 * @param inputEntrySuppliers
	 * 		suppliers for all input entries included in the collection
	 */
	public PythonInputCollectionProvider(String inputName, List<Callable<InputStream>> inputEntrySuppliers) {
		// Neither argument is checked; a null list fails only when the content is supplied.
		this.inputName = inputName;
		this.inputEntrySuppliers = inputEntrySuppliers;
	}

	@Override
	public String getContentName() {
		return inputName;
	}

	@Override
	public Callable<InputStream> getContentSupplier() {
		// The whole archive is built in memory, so its size is bounded by the heap. An empty list
		// yields a valid empty zip.
		return () -> {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try (ZipOutputStream zos = new ZipOutputStream(baos)) {

				int inputCounter = 0;
				for(Callable<InputStream> inputEntrySupplier : inputEntrySuppliers) {
					// Entries are numbered from zero in list order, so three suppliers give
					// input_0, input_1 and input_2.
					ZipEntry zipEntry = new ZipEntry(String.format("input_%d", inputCounter++));
					zos.putNextEntry(zipEntry);
					// Each supplier's stream is closed after copying; an exception from any
					// supplier aborts the whole archive.
					try (InputStream is = inputEntrySupplier.call()) {
						is.transferTo(zos);
					}
					zos.closeEntry();
				}
			}

			return new ByteArrayInputStream(baos.toByteArray());
		};
	}
}
