/*
 * Points the studio home at the test home and plants a file in a folder for another plug-in
 * version, then registers the samples operator. The run helper sets the sample name and runs the
 * operator with no inputs, returning its first output as a table. The tests check, in turn: the
 * first rows and row counts of several samples, together with their declared metadata; the cache
 * kept under the plug-in's own version folder; and the error raised when the sample resources
 * cannot be found. The last test loads the operator class through a class loader that hides those
 * resources.
 */
package com.lanveto.ai.samples.operator;

import com.lanveto.ai.pel.PelTestSupport;
import com.lanveto.ai.samples.PluginInitSamples;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.metadata.table.TableMetaData;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.plugin.Plugin;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Runs the samples plug-in's operator, registered by {@link PluginInitSamples#initPlugin()}.
 */
class GenerateDataSampleOperatorTest {

	static final Path WORKSPACE = PelTestSupport.HOME.resolve("extensions/workspace/rmx_samples");

	@BeforeAll
	static void start() throws IOException {
		// Set before initPlugin runs; WORKSPACE resolves against the same home.
		System.setProperty("solrevex.home", PelTestSupport.HOME.toString());
		// cachesPerVersionAndReusesCachedFile asserts that this 0.9.0 folder no longer exists, so
		// the file checks that a cache kept for another version is removed.
		PelTestSupport.write(WORKSPACE.resolve("0.9.0/Golf.rmhdf5table"), "an older version's cache");
		PluginInitSamples.initPlugin();
	}

	static IOTable run(Operator sample, String name) throws Exception {
		sample.setParameter("sample", name);
		// The sample operator takes no inputs, so the input list is empty.
		return (IOTable) PelTestSupport.run(List.of(), sample).get(0);
	}

	@Test
	void deliversSamplesWithTheirMetaData() throws Exception {
		Map<String, String> expected = Map.of(
				"Golf", "14 rows\nOutlook,Temperature,Humidity,Wind,Play\nsunny,85.0,85.0,false,no",
				"Iris", "150 rows\nid,sepal length,sepal width,petal length,petal width,species\n1.0,5.1,3.5,1.4,0.2,Iris-setosa",
				"Titanic Training", "1541 rows\nClass,Sex,Age,Survived\n1st,Male,Child,Yes",
				"Market-Data", "30 rows\nDate,Close,Volume\n2024-01-01T00:00:00Z,85.0,1000.0");
		for (Map.Entry<String, String> sample : expected.entrySet()) {
			Operator operator = OperatorService.createOperator(PluginInitSamples.OPERATOR_KEY);
			IOTable table = run(operator, sample.getKey());
			String[] lines = PelTestSupport.text(table).split("\n");
			// Compares the row count, the header line and the first data row of the text form. For
			// Golf that is "14 rows", then the five column names, then "sunny,85.0,85.0,false,no".
			assertEquals(sample.getValue(), table.getTable().height() + " rows\n" + lines[0] + "\n" + lines[1]);
			// Run after the operator has executed. The metadata declared at the output port must
			// render the same as metadata built from the table actually delivered.
			operator.transformMetaData();
			assertEquals(new TableMetaData(table.getTable()).toString(),
					operator.getOutputPorts().getAllPorts().get(0).getMetaData().toString());
		}
	}

	@Test
	void cachesPerVersionAndReusesCachedFile() throws Exception {
		Operator sample = OperatorService.createOperator(PluginInitSamples.OPERATOR_KEY);
		assertFalse(Files.exists(WORKSPACE.resolve("0.9.0")));
		run(sample, "Golf-Testset");
		// The cache path is workspace, then the plug-in's technical version, then the sample name
		// with the .rmhdf5table suffix.
		Path cached = WORKSPACE.resolve(Plugin.getPluginByExtensionId("rmx_samples").getTechnicalVersion() + "/Golf-Testset.rmhdf5table");
		try (InputStream resource = getClass().getResourceAsStream("/com/lanveto/ai/resources/samples/Golf-Testset.rmhdf5table")) {
			// The first run stores the bundled resource byte for byte.
			assertArrayEquals(resource.readAllBytes(), Files.readAllBytes(cached));
		}
		// the second run reads the cached file as it is
		PelTestSupport.write(cached, "broken");
		// The second run reads the overwritten cache instead of the bundled resource, so the
		// broken content surfaces as samples.read_sample.
		UserError error = assertThrows(UserError.class, () -> run(sample, "Golf-Testset"));
		assertEquals("samples.read_sample", error.getErrorIdentifier());
	}

	@Test
	void missingResourceFails() throws Exception {
		// the operator class loaded by a class loader that has no sample resources
		ClassLoader parent = GenerateDataSampleOperator.class.getClassLoader();
		// Only GenerateDataSampleOperator is defined by this loader, from the parent's class
		// bytes, so that its resource lookups go through the getResource override below. Every
		// other class is delegated to the parent, so Operator stays the same type and asSubclass
		// succeeds.
		ClassLoader withoutSamples = new ClassLoader(parent) {
			@Override
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (!name.equals(GenerateDataSampleOperator.class.getName())) {
					return super.loadClass(name, resolve);
				}
				// The class-loading lock together with findLoadedClass keeps the class from being
				// defined twice; a second defineClass for the same name would throw a
				// LinkageError.
				synchronized (getClassLoadingLock(name)) {
					Class<?> loaded = findLoadedClass(name);
					if (loaded == null) {
						try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
							byte[] bytes = in.readAllBytes();
							loaded = defineClass(name, bytes, 0, bytes.length);
						} catch (IOException e) {
							throw new ClassNotFoundException(name, e);
						}
					}
					return loaded;
				}
			}

			@Override
			public URL getResource(String name) {
				// Hides every resource whose path contains "/samples/" and passes all other
				// lookups on.
				return name.contains("/samples/") ? null : super.getResource(name);
			}
		};
		Class<? extends Operator> operatorClass = withoutSamples.loadClass(GenerateDataSampleOperator.class.getName()).asSubclass(Operator.class);
		// The description pairs the isolated class and its loader with the rmx_samples plug-in.
		Operator sample = OperatorService.createOperator(new OperatorDescription("utility.data_generation",
				PluginInitSamples.OPERATOR_KEY, operatorClass, withoutSamples, null, Plugin.getPluginByExtensionId("rmx_samples"), null));
		UserError error = assertThrows(UserError.class, () -> run(sample, "Sonar"));
		assertEquals("samples.read_resource", error.getErrorIdentifier());
		// The cause's message names the requested sample.
		assertEquals("Sample data resource not found: Sonar", error.getCause().getMessage());
	}
}
