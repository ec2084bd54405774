/*
 * Sends a connection and one parameter of each kind to demo operators and checks what the Python
 * side reports back as a table. The connection test runs twice: once with the mode override
 * cleared, which gives the default mode, and once in CMD_V1.
 */
package com.lanveto.ai.pel.operator;

import com.lanveto.ai.pel.PelTestSupport;
import com.solrevex.connection.ConnectionInformation;
import com.solrevex.connection.ConnectionInformationContainerIOObject;
import com.solrevex.connection.configuration.ConfigurationParameter;
import com.solrevex.connection.configuration.ConnectionConfiguration;
import com.solrevex.operator.IOObject;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeTupel;
import com.solrevex.settings.Settings;
import com.solrevex.tools.OperatorService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Passes a connection and parameters of every type to Python operators through {@link PythonOperator#doWork()}.
 */
class PythonOperatorParametersTest {

	@BeforeAll
	static void start() throws Exception {
		PelTestSupport.startPlugin(Map.of());
	}

	@Test
	void connectionValuesArriveDecryptedInBothModes() throws Exception {
		// The user is stored plainly and the password is marked encrypted. The password includes a
		// non-ASCII letter, a comma and an equals sign to check that decoding and CSV output keep
		// them.
		IOObject connection = new ConnectionInformationContainerIOObject(new ConnectionInformation(new ConnectionConfiguration(
				"db", "demo_db", List.of(new ConfigurationParameter("server.user", "ann", false),
				new ConfigurationParameter("server.password", "s3cr\u00e9t,=", true)))));
		// Arrays.asList is used because List.of rejects null; null clears the override.
		for (String mode : Arrays.asList(null, "CMD_V1")) {
			Settings.setSetting("python_sdk.communication_mode.override", mode);
			List<IOObject> results = PelTestSupport.run(List.of(connection), OperatorService.createOperator("py_demo:secrets"));
			// The first output passes the connection object through unchanged; the second lists
			// each value as Python received it.
			assertEquals(connection, results.get(0));
			// The mode is passed as the assertion message, so a failure shows which pass broke.
			assertEquals("key,value\nserver.user,ann\nserver.password,s3cr\u00e9t,=", PelTestSupport.text(results.get(1)), mode);
		}
	}

	@Test
	void parametersArriveWithTheirPythonTypes() throws Exception {
		// Clears the override so this test does not depend on the mode the other test left set.
		Settings.setSetting("python_sdk.communication_mode.override", null);
		Operator types = OperatorService.createOperator("py_demo:types");
		types.setParameter("count", "7");
		types.setParameter("ratio", "2.25");
		types.setParameter("flag", "true");
		types.setParameter("mode", "slow");
		// The list is encoded into one parameter string; the value "b,c" checks that its comma
		// survives as part of one item.
		types.setParameter("names", ParameterTypeEnumeration.transformList2String(List.of("a", "b,c")));
		// Each array is a key and value pair; the dotted key "y.z" must arrive whole.
		types.setParameter("weights", ParameterTypeList.transformList2String(List.of(new String[]{"x", "1"}, new String[]{"y.z", "2"})));
		types.setParameter("pair", ParameterTypeTupel.transformTupel2String("4", "0.5"));
		// text is never set, so its default 'hi' arrives. Values show Python's repr: True, quoted
		// strings, int values in the dict, and a tuple of an int and a float.
		assertEquals("""
				name,type,value
				count,int,7
				ratio,float,2.25
				flag,bool,True
				mode,str,'slow'
				names,list,['a', 'b,c']
				weights,dict,{'x': 1, 'y.z': 2}
				pair,tuple,(4, 0.5)
				text,str,'hi'""", PelTestSupport.text(PelTestSupport.run(List.of(), types).get(0)));
	}
}
