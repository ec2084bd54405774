/*
 * Tests how serialised Python data objects move through a process in CMD mode: out of one demo
 * operator, into a repository folder and back, into the next operator, inside collections, and
 * through meta data checks. The plug-in is started once and the mode override is set before any
 * test runs. op builds demo operators by key. describe flattens a whole object into one string, so
 * a single assertEquals compares every part of it. output and errors drive meta data propagation
 * without executing anything, so the last test checks port errors without any Python run.
 */
package com.lanveto.ai.pel.operator;

import com.lanveto.ai.pel.PelTestSupport;
import com.lanveto.ai.pel.loader.PythonExtensionRegistry;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.ObjectBuffer;
import com.solrevex.belt.column.type.RealArray;
import com.solrevex.belt.column.type.TextList;
import com.solrevex.belt.execution.SequentialContext;
import com.solrevex.belt.table.Builders;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.IOObjectCollection;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.operator.ports.metadata.MetaData;
import com.solrevex.repository.versioned.BasicFolder;
import com.solrevex.repository.versioned.JsonIOObjectEntry;
import com.solrevex.settings.Settings;
import com.solrevex.tools.OperatorService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Python objects between the demo extension's operators (CMD mode), in the repository, and their meta data.
 */
class PythonObjectsTest {

	@BeforeAll
	static void start() throws Exception {
		PelTestSupport.startPlugin(Map.of());
		// Set after startPlugin and shared by every test of the class, so each operator below runs
		// in CMD_V1 rather than the distribution's default mode.
		Settings.setSetting("python_sdk.communication_mode.override", "CMD_V1");
	}

	static Operator op(String key) throws Exception {
		// Keys are qualified with the demo namespace, so op("measure") creates "py_demo:measure".
		return OperatorService.createOperator("py_demo:" + key);
	}

	static String describe(IOObject object) {
		// The cast throws ClassCastException for any other object type, which fails the calling
		// test.
		SerializablePythonIOObject o = (SerializablePythonIOObject) object;
		// Gives "class | [compatible classes] | json | extension | loader version", the shape
		// every expected string in this class follows.
		return String.join(" | ", o.getDataClass(), o.compatibleDataClasses().toString(), o.getJson(), o.getExtensionName(),
				o.getPythonExtensionLoaderVersion());
	}

	@Test
	void dataObjectGoesToRepositoryAndNextOperator() throws Exception {
		// measure gets the three-row fruit table and returns a single object, taken from its first
		// output port.
		IOObject stats = PelTestSupport.run(List.of(new IOTable(PelTestSupport.fruitTable())), op("measure")).get(0);
		assertEquals("demo.operators.Stats | [builtins.dict] | {\"rows\": 3, \"sums\": {\"size\": 24.0, \"weight\": 1.75}} | Demo | 1.0.0",
				describe(stats));
		BasicFolder folder = new BasicFolder(PelTestSupport.ROOT.resolve("repository"));
		// Stores the object as "stats" in a folder below the test root; get(0) below relies on it
		// being the folder's only entry.
		folder.createIOObjectEntry("stats", (SerializablePythonIOObject) stats);
		JsonIOObjectEntry<?> entry = folder.getEntries().get(0);
		// The folder must choose the Python entry type for this object, not a generic JSON entry.
		assertInstanceOf(PythonIOObjectEntry.class, entry);
		IOObject loaded = (IOObject) entry.retrieveData();
		// Equal descriptions show that class, compatible classes, JSON, extension name and loader
		// version all survive storing and loading.
		assertEquals(describe(stats), describe(loaded));
		List<IOObject> results = PelTestSupport.run(List.of(loaded), op("report"));
		// report emits one row per summed column, repeating the row count 3 as the real 3.0.
		assertEquals("column,sum,rows\nsize,24.0,3.0\nweight,1.75,3.0", PelTestSupport.text(results.get(0)));
	}

	@Test
	void dummyCreatorDeliversItsObject() throws Exception {
		// The creator has no inputs, so run gets an empty list.
		IOObject dummy = PelTestSupport.run(List.of(), OperatorService.createOperator("create_dummy_python_ioo")).get(0);
		// The expected JSON is read from the same resource the creator uses, so the assertion does
		// not depend on that file's content.
		try (InputStream json = getClass().getResourceAsStream("/com/lanveto/extension/resources/html5/python/ioo/json/dummy.json")) {
			assertEquals("Some Python IOO | [] | " + new String(json.readAllBytes(), StandardCharsets.UTF_8)
					+ " | dummy_extension | dummy_pel_version", describe(dummy));
		}
	}

	@Test
	void foreignObjectOfKeptClassIsRefused() throws Exception {
		// the class the demo extension keeps in Python (see PythonOperatorCmdTest), as a data object of another extension
		SerializablePythonIOObject foreign = new SerializablePythonIOObject("demo.operators.Summary", "{}", "Other", "1.0.0");
		// The object has the class that use expects but claims another extension, so use refuses
		// it at run time.
		UserError error = assertThrows(UserError.class, () -> PelTestSupport.run(List.of(foreign), op("use")));
		assertEquals("pel.operator.incompatible_pyoo", error.getErrorIdentifier());
		// The message must name the foreign extension in single quotes.
		assertTrue(error.getMessage().contains("'Other'"), error.getMessage());
	}

	@Test
	void collectionOfTablesGoesInAndOut() throws Exception {
		// besides a plain table, one whose text list has a missing row and whose real array holds a NaN
		ObjectBuffer<TextList> texts = Buffers.textlistBuffer(2);
		// Both buffers have two rows; row 1 of texts is never set, so it stays missing and later
		// prints as null.
		ObjectBuffer<RealArray> reals = Buffers.realarrayBuffer(2);
		texts.set(0, new TextList(List.of("a", "b")));
		reals.set(0, new RealArray(new double[]{1.5, Double.NaN}));
		reals.set(1, new RealArray(new double[]{2}));
		IOObjectCollection<IOTable> tables = new IOObjectCollection<>();
		tables.add(new IOTable(PelTestSupport.fruitTable()));
		// A second, two-row table with a text list column and a real array column.
		tables.add(new IOTable(Builders.newTableBuilder(2).add("texts", texts.toColumn()).add("reals", reals.toColumn())
				.build(new SequentialContext())));
		List<IOObject> results = PelTestSupport.run(List.of(tables), op("tables"));
		// The first output port holds the tables with a rows column added; the second holds one
		// JSON object per input table.
		List<?> out = ((IOObjectCollection<?>) results.get(0)).getObjects();
		assertEquals("""
				name,size,weight,picked,note,rows
				apple,3.0,0.25,2026-06-01T10:15:30Z,note 0,3.0
				melon,20.0,1.5,2026-06-02T10:15:30Z,null,3.0
				cherry,1.0,null,2026-06-03T10:15:30Z,note 2,3.0""", PelTestSupport.text((IOObject) out.get(0)));
		// The missing text list comes back as null and NaN survives the trip into Python and back;
		// the row count shows as 2.0.
		assertEquals("texts,reals,rows\n[a, b],[1.5, NaN],2.0\nnull,[2.0],2.0", PelTestSupport.text((IOObject) out.get(1)));
		// The second table's sums map is empty, so neither its text list column nor its real array
		// column was summed.
		assertEquals("[{\"rows\": 3, \"sums\": {\"size\": 24.0, \"weight\": 1.75}}, {\"rows\": 2, \"sums\": {}}]",
				((IOObjectCollection<?>) results.get(1)).getObjects().stream().map(o -> ((SerializablePythonIOObject) o).getJson()).toList().toString());
	}

	@Test
	void metaDataTellsConnectedOperatorWhatItGets() throws Exception {
		// Takes the first registered extension's map of serialisable data classes, which is needed
		// to build cached meta data by hand.
		Map<String, Set<String>> dataObjects = PythonExtensionRegistry.INSTANCE.getAllExtensions().get(0).getSerializableDataClasses();
		// Each expected line is one errors() call, in order. The first four pairs are accepted:
		// keep into use, cached Summary meta data into use, measure into report, and tables into
		// tables. A table into use is an error. A Stats object into use is only a warning. The
		// second port of tables, which delivers Python objects, into the tables input is an error.
		assertEquals("""
				[]
				[]
				[]
				[]
				[ERROR: Expected Python IO Object (demo.operators.Summary) but received Table.]
				[WARNING: Expected Python IO Object (demo.operators.Summary) but received Serializable Python IO Object (demo.operators.Stats).]
				[ERROR: Expected Table but received Serializable Python IO Object (demo.operators.Stats).]""", String.join("\n",
				errors(output("keep", 0), "use"),
				errors(new CachedPythonIOObjectMetaData("demo.operators.Summary", dataObjects, false), "use"),
				errors(output("measure", 0), "report"),
				errors(output("tables", 0), "tables"),
				errors(output("scale", 0), "use"),
				errors(output("measure", 0), "use"),
				errors(output("tables", 1), "tables")));
		// a mandatory input without meta data
		assertTrue(errors(null, "use").startsWith("[ERROR"));
	}

	/**
	 * Propagates meta data with nothing connected and returns what the given output port would
	 * deliver.
	 */
	static MetaData output(String key, int port) throws Exception {
		Operator operator = op(key);
		operator.transformMetaData();
		return operator.getOutputPorts().getAllPorts().get(port).getMetaData();
	}

	/**
	 * Feeds meta data straight into the first input port of a fresh operator and returns the
	 * port's errors as text, "[]" when there are none; null stands for an unconnected port.
	 */
	static String errors(MetaData delivered, String key) throws Exception {
		Operator operator = op(key);
		InputPort input = operator.getInputPorts().getAllPorts().get(0);
		// receiveMD has to precede transformMetaData, because the check reads what the port has
		// received.
		input.receiveMD(delivered);
		operator.transformMetaData();
		return input.getErrors().toString();
	}
}
