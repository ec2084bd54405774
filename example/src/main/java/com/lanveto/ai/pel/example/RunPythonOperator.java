package com.lanveto.ai.pel.example;

import com.lanveto.ai.pel.PluginInitPythonExtensionLoader;
import com.solrevex.Process;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.belt.buffer.Buffers;
import com.solrevex.belt.buffer.NominalBuffer;
import com.solrevex.belt.buffer.NumericBuffer;
import com.solrevex.belt.execution.SequentialContext;
import com.solrevex.belt.table.Builders;
import com.solrevex.belt.table.Table;
import com.solrevex.belt.table.TableBuilder;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;
import com.solrevex.operator.ports.OutputPort;
import com.solrevex.tools.OperatorService;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The studio's part, and no more: loads the plug-in through its start, creates one operator of a loaded Python
 * extension, feeds it a table read from a CSV file, sets its parameters and prints its output tables.
 * <p>
 * Usage: {@code RunPythonOperator <extensions dir> <distributions dir> <operator key> <csv file> [key=value ...]}
 */
public final class RunPythonOperator {

	/**
	 * The operator that hands the CSV table to the Python operator, as a connected operator in the studio would.
	 */
	public static final class TableSource extends Operator {

		private final OutputPort out = getOutputPorts().createPort("table");
		private Table table;

		public TableSource(OperatorDescription description) {
			super(description);
		}

		@Override
		public void doWork() {
			out.deliver(new IOTable(table));
		}
	}

	/**
	 * The operator that takes the Python operator's outputs: only connected outputs are computed.
	 */
	public static final class ResultSink extends Operator {

		public ResultSink(OperatorDescription description) {
			super(description);
		}

		@Override
		public void doWork() {
			// the results stay at the connected ports
		}
	}

	private RunPythonOperator() {
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("Usage: RunPythonOperator <extensions dir> <distributions dir> <operator key> <csv file> [key=value ...]");
			System.exit(2);
		}
		System.setProperty("pysdk.pel.extLoc", Path.of(args[0]).toAbsolutePath().toString());
		System.setProperty("pysdk.pel.distLoc", Path.of(args[1]).toAbsolutePath().toString());
		System.setProperty("pysdk.pel.disableMiniforge", "true");
		System.setProperty("pysdk.pel.forceSynchronousLoading", "true");
		PluginInitPythonExtensionLoader.initPlugin();

		try {
			Operator operator = OperatorService.createOperator(args[2]);
			for (String parameter : Arrays.asList(args).subList(4, args.length)) {
				String[] keyValue = parameter.split("=", 2);
				operator.setParameter(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
			}
			TableSource source = new TableSource(new OperatorDescription("example", "csv_source", TableSource.class, null, null, null, null));
			source.table = readCsv(Path.of(args[3]));
			source.getOutputPorts().getAllPorts().get(0).connectTo(operator.getInputPorts().getAllPorts().get(0));

			ResultSink sink = new ResultSink(new OperatorDescription("example", "result_sink", ResultSink.class, null, null, null, null));
			for (OutputPort port : operator.getOutputPorts().getAllPorts()) {
				port.connectTo(sink.getInputPorts().createPort(port.getName()));
			}

			Process process = new Process();
			process.addOperator(source);
			process.addOperator(operator);
			process.addOperator(sink);
			process.run();
			for (OutputPort port : operator.getOutputPorts().getAllPorts()) {
				IOObject result = port.getRawData();
				System.out.println(port.getName() + ":");
				System.out.println(result instanceof IOTable ioTable ? format(ioTable.getTable()) : result);
			}
		} catch (OperatorException | OperatorCreationException e) {
			System.err.println("Error: " + e.getMessage());
			System.exit(1);
		}
		System.exit(0);
	}

	/**
	 * Reads a CSV file with a header line; columns whose values all are numbers become real columns, the others
	 * nominal ones.
	 */
	private static Table readCsv(Path csv) throws Exception {
		List<String> lines = Files.readAllLines(csv);
		String[] labels = lines.get(0).split(",", -1);
		List<String[]> rows = new ArrayList<>();
		for (String line : lines.subList(1, lines.size())) {
			if (!line.isBlank()) {
				String[] fields = line.split(",", -1);
				if (fields.length < labels.length) {
					int given = fields.length;
					fields = Arrays.copyOf(fields, labels.length);
					Arrays.fill(fields, given, labels.length, "");
				}
				rows.add(fields);
			}
		}
		TableBuilder builder = Builders.newTableBuilder(rows.size());
		for (int col = 0; col < labels.length; col++) {
			final int c = col;
			if (rows.stream().allMatch(r -> r[c].isEmpty() || r[c].matches("[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?"))) {
				NumericBuffer buffer = Buffers.realBuffer(rows.size(), false);
				for (int row = 0; row < rows.size(); row++) {
					buffer.set(row, rows.get(row)[c].isEmpty() ? Double.NaN : Double.parseDouble(rows.get(row)[c]));
				}
				builder.add(labels[c], buffer.toColumn());
			} else {
				NominalBuffer buffer = Buffers.nominalBuffer(rows.size());
				for (int row = 0; row < rows.size(); row++) {
					buffer.set(row, rows.get(row)[c].isEmpty() ? null : rows.get(row)[c]);
				}
				builder.add(labels[c], buffer.toColumn());
			}
		}
		return builder.build(new SequentialContext());
	}

	private static String format(Table table) {
		StringBuilder text = new StringBuilder(String.join("\t", table.labels()));
		for (int row = 0; row < table.height(); row++) {
			text.append('\n');
			for (int col = 0; col < table.width(); col++) {
				text.append(col > 0 ? "\t" : "").append(table.column(col).getObject(row));
			}
		}
		return text.toString();
	}
}
