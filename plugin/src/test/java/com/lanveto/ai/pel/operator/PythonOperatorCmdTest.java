/*
 * Runs demo operators in CMD mode with the plug-in started once and the mode override set. It
 * checks scaling a table, handing an object kept in Python from keep to use, and turning a Python
 * error into a UserError. SCALED and scale() are also used by the cloud and WebSocket tests.
 */
package com.lanveto.ai.pel.operator;

import com.lanveto.ai.pel.PelTestSupport;
import com.lanveto.ai.pel.loader.ExtensionState;
import com.lanveto.ai.pel.loader.PythonExtensionRegistry;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.settings.Settings;
import com.solrevex.tools.OperatorService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the demo extension's operators in CMD mode through {@link PythonOperator#doWork()}.
 */
class PythonOperatorCmdTest {

	/**
	 * The fruit table after scaling by 3: sizes 3, 20 and 1 become 9, 60 and 3; weights 0.25 and
	 * 1.5 become 0.75 and 4.5. The missing weight stays null, and a label column filled with "x"
	 * is appended.
	 */
	static final String SCALED = """
			name,size,weight,picked,note,label
			apple,9.0,0.75,2026-06-01T10:15:30Z,note 0,x
			melon,60.0,4.5,2026-06-02T10:15:30Z,null,x
			cherry,3.0,null,2026-06-03T10:15:30Z,note 2,x""";

	@BeforeAll
	static void start() throws Exception {
		PelTestSupport.startPlugin(Map.of());
		Settings.setSetting("python_sdk.communication_mode.override", "CMD_V1");
	}

	static Operator scale() throws Exception {
		Operator scale = OperatorService.createOperator("py_demo:scale");
		// Parameters are set as strings; factor 3 produces the tripled numbers in SCALED, and
		// label supplies the value of the added column.
		scale.setParameter("factor", "3");
		scale.setParameter("label", "x");
		return scale;
	}

	@Test
	void scalesTableInPython() throws Exception {
		// With the default start the extension is already READY before any operator runs.
		assertEquals(ExtensionState.READY, PythonExtensionRegistry.INSTANCE.getAllExtensions().get(0).getCurrentState());
		List<IOObject> results = PelTestSupport.run(List.of(new IOTable(PelTestSupport.fruitTable())), scale());
		assertEquals(SCALED, PelTestSupport.text(results.get(0)));
		// The name column must come back with the nominal type id, not some other text type.
		assertEquals("NOMINAL", ((IOTable) results.get(0)).getTable().column("name").type().id().name());
	}

	@Test
	void objectKeptInPythonGoesToNextOperator() throws Exception {
		// Both operators run in one process, so the object keep leaves in Python reaches use
		// through the port connection.
		List<IOObject> results = PelTestSupport.run(List.of(new IOTable(PelTestSupport.fruitTable())),
				OperatorService.createOperator("py_demo:keep"), OperatorService.createOperator("py_demo:use"));
		// use outputs per-column sums without the rows column that report adds.
		assertEquals("column,sum\nsize,24.0\nweight,1.75", PelTestSupport.text(results.get(0)));
	}

	@Test
	void pythonErrorFailsOperator() throws Exception {
		Operator fail = OperatorService.createOperator("py_demo:fail");
		UserError error = assertThrows(UserError.class, () -> PelTestSupport.run(List.of(), fail));
		// A Python failure maps to the abnormal-exit error, and its message keeps the text Python
		// raised.
		assertEquals("pel.operator.script_abnormal_exit", error.getErrorIdentifier());
		assertTrue(error.getMessage().contains("this kind fails: other"), error.getMessage());
	}
}
