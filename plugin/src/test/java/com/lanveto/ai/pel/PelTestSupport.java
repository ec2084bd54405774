package com.lanveto.ai.pel;

import com.solrevex.Process;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.DateTimeBuffer;
import com.solrevex.belt.buffer.NominalBuffer;
import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.buffer.ObjectBuffer;
import com.solrevex.belt.execution.SequentialContext;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test set-up: a temporary studio home, extension and distribution folders, the demo extension ZIP, a LOCAL Python
 * distribution for it, and small operators that feed and take the ports of the operator under test.
 */
public final class PelTestSupport {

	public static final Path ROOT = createRoot();
	public static final Path HOME = ROOT.resolve("home");
	public static final Path EXTENSIONS = ROOT.resolve("extensions");
	public static final Path DISTRIBUTIONS = ROOT.resolve("distributions");
	public static final Path DEMO_SOURCES = Path.of("src/test/resources/demo-extension");

	/** Feeds one object into the operator it is connected to. */
	public static final class Source extends Operator {
		private final OutputPort out = getOutputPorts().createPort("out");
		private IOObject object;

		public Source(OperatorDescription description) {
			super(description);
		}

		@Override
		public void doWork() {
			out.deliver(object);
		}
	}

	/** Takes the outputs of the operator it is connected to. */
	public static final class Sink extends Operator {
		public Sink(OperatorDescription description) {
			super(description);
		}

		@Override
		public void doWork() {
			// results stay at the ports
		}
	}

	private PelTestSupport() {
	}

	private static Path createRoot() {
		try {
			Path root = Files.createTempDirectory("pel-test");
			Runtime.getRuntime().addShutdownHook(new Thread(() -> org.apache.commons.io.FileUtils.deleteQuietly(root.toFile())));
			return root;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sets the folders, writes the demo extension and its distribution, applies the given system properties and
	 * starts the plug-in (synchronous loading, Miniforge off unless the properties say otherwise).
	 */
	public static void startPlugin(Map<String, String> properties) throws Exception {
		System.setProperty("solrevex.home", HOME.toString());
		System.setProperty("pysdk.pel.extLoc", EXTENSIONS.toString());
		System.setProperty("pysdk.pel.distLoc", DISTRIBUTIONS.toString());
		System.setProperty("pysdk.pel.disableMiniforge", "true");
		System.setProperty("pysdk.pel.forceSynchronousLoading", "true");
		properties.forEach(System::setProperty);
		Files.createDirectories(EXTENSIONS);
		zip(DEMO_SOURCES, EXTENSIONS.resolve("demo.zip"), Map.of());
		makeDistribution(DISTRIBUTIONS.resolve("demo-env"), true);
		PluginInitPythonExtensionLoader.initPlugin();
	}

	/**
	 * Writes the demo extension under another namespace and environment, with the given entries added or replaced,
	 * to {@code <extension folder>/<namespace>.zip}.
	 */
	public static void writeDemoVariant(String namespace, String environment, Map<String, String> entries) throws IOException {
		Map<String, String> replaced = new HashMap<>(entries);
		replaced.put("extension.json", Files.readString(DEMO_SOURCES.resolve("extension.json"))
				.replace("\"namespace\": \"demo\"", "\"namespace\": \"" + namespace + "\"")
				.replace("\"environment\": \"demo-env\"", "\"environment\": \"" + environment + "\""));
		Files.createDirectories(EXTENSIONS);
		zip(DEMO_SOURCES, EXTENSIONS.resolve(namespace + ".zip"), replaced);
	}

	/** Makes a LOCAL Python distribution; without the stand-in SDK its Python lacks the packages the wrapper needs. */
	public static void makeDistribution(Path dir, boolean withSdk) throws Exception {
		List<String> command = withSdk ? List.of("bash", "../stubs/python/make-dist.sh", dir.toString())
				: List.of("python3", "-m", "venv", dir.toString());
		java.lang.Process process = new ProcessBuilder(command).inheritIO().start();
		if (process.waitFor() != 0) {
			throw new IllegalStateException("Failed: " + command);
		}
	}

	/** Zips a folder; {@code replaced} maps entry names to other contents (an empty text drops the entry). */
	public static Path zip(Path folder, Path zipFile, Map<String, String> replaced) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zipFile)); Stream<Path> files = Files.walk(folder)) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
				String name = folder.relativize(file).toString().replace('\\', '/');
				String content = replaced.get(name);
				if (content != null && content.isEmpty()) {
					continue;
				}
				zip.putNextEntry(new ZipEntry(name));
				zip.write(content != null ? content.getBytes() : Files.readAllBytes(file));
				zip.closeEntry();
			}
			for (Map.Entry<String, String> entry : replaced.entrySet()) {
				if (!entry.getValue().isEmpty() && !Files.exists(folder.resolve(entry.getKey()))) {
					zip.putNextEntry(new ZipEntry(entry.getKey()));
					zip.write(entry.getValue().getBytes());
					zip.closeEntry();
				}
			}
		}
		return zipFile;
	}

	/** A table with a nominal column "name", real columns "size" and "weight", a date-time and a text column. */
	public static Table fruitTable() {
		NominalBuffer names = Buffers.nominalBuffer(3);
		NumericBuffer sizes = Buffers.realBuffer(3, false);
		NumericBuffer weights = Buffers.realBuffer(3, false);
		DateTimeBuffer picked = Buffers.dateTimeBuffer(3, false, false);
		ObjectBuffer<String> notes = Buffers.textBuffer(3);
		String[] n = {"apple", "melon", "cherry"};
		double[] s = {3, 20, 1};
		double[] w = {0.25, 1.5, Double.NaN};
		for (int i = 0; i < 3; i++) {
			names.set(i, n[i]);
			sizes.set(i, s[i]);
			weights.set(i, w[i]);
			picked.set(i, Instant.parse("2026-06-0" + (i + 1) + "T10:15:30Z"));
			notes.set(i, i == 1 ? null : "note " + i);
		}
		return Builders.newTableBuilder(3).add("name", names.toColumn()).add("size", sizes.toColumn())
				.add("weight", weights.toColumn()).add("picked", picked.toColumn()).add("note", notes.toColumn()).build(new SequentialContext());
	}

	/**
	 * Runs the operators in one process: the inputs are fed to the first operator's input ports in order, each
	 * operator's outputs go to the next one's inputs in order, and the last one's outputs to a sink.
	 *
	 * @return the objects at the last operator's output ports
	 */
	public static List<IOObject> run(List<IOObject> inputs, Operator... operators) throws OperatorException {
		Process process = new Process();
		for (int i = 0; i < inputs.size(); i++) {
			Source source = new Source(new OperatorDescription("test", "source", Source.class, null, null, null, null));
			source.object = inputs.get(i);
			source.getOutputPorts().getAllPorts().get(0).connectTo(operators[0].getInputPorts().getAllPorts().get(i));
			process.addOperator(source);
		}
		for (int i = 0; i < operators.length; i++) {
			process.addOperator(operators[i]);
			if (i + 1 < operators.length) {
				List<OutputPort> outs = operators[i].getOutputPorts().getAllPorts();
				for (int p = 0; p < outs.size(); p++) {
					outs.get(p).connectTo(operators[i + 1].getInputPorts().getAllPorts().get(p));
				}
			}
		}
		Sink sink = new Sink(new OperatorDescription("test", "sink", Sink.class, null, null, null, null));
		Operator last = operators[operators.length - 1];
		for (OutputPort port : last.getOutputPorts().getAllPorts()) {
			port.connectTo(sink.getInputPorts().createPort(port.getName()));
		}
		process.addOperator(sink);
		process.run();
		List<IOObject> results = new ArrayList<>();
		for (OutputPort port : last.getOutputPorts().getAllPorts()) {
			results.add(port.getRawData());
		}
		return results;
	}

	/** The values of a table as text, row by row. */
	public static String text(IOObject table) {
		Table t = ((IOTable) table).getTable();
		StringBuilder text = new StringBuilder(String.join(",", t.labels()));
		for (int row = 0; row < t.height(); row++) {
			text.append('\n');
			for (int col = 0; col < t.width(); col++) {
				text.append(col > 0 ? "," : "").append(t.column(col).getObject(row));
			}
		}
		return text.toString();
	}

	/** Waits up to 30 seconds for the condition, else fails. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				throw new AssertionError("Condition not met in 30 s");
			}
			Thread.sleep(50);
		}
	}

	/** Writes a file. */
	public static void write(Path file, String content) throws IOException {
		Files.createDirectories(file.getParent());
		try (OutputStream out = Files.newOutputStream(file)) {
			out.write(content.getBytes());
		}
	}
}
