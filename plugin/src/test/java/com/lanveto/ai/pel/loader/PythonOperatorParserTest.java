/*
 * Loads demo variants whose extension.json is rewritten by literal text replacement, and checks
 * how operator parameters are built: category index, text and column types, and conditions that
 * hide or show parameters. It also checks which broken entries make loading throw
 * PythonExtensionInvalidException. load() is shared with the registry test.
 */
package com.lanveto.ai.pel.loader;

import com.lanveto.ai.pel.PelTestSupport;
import com.lanveto.ai.pel.python.exception.PythonExtensionInvalidException;
import com.solrevex.operator.Operator;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttributeSubset;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.tools.OperatorService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Parameters of an extension's operator (category default, annotations, conditions between them) and
 * the entries of extension.json that make an extension invalid.
 */
class PythonOperatorParserTest {

	/**
	 * mode's default "exact" is the second category. detail has one valid condition and two
	 * malformed annotations. query is SQL text shown only while flag is not true. columns is a
	 * list tied to the input port data.
	 */
	static final String PARAMETERS = """
			[{"name": "mode", "type": "category", "description": "d", "default": "exact", "categories": ["fast", "exact"]},
			 {"name": "flag", "type": "boolean", "description": "d", "default": true},
			 {"name": "detail", "type": "string", "description": "d", "default": null, "optional": false,
			  "annotations": [["ConditionalAnnotation", "==", "mode", "exact"], ["Bogus"], ["ConditionalAnnotation", "=="]]},
			 {"name": "query", "type": "string", "description": "d", "default": "select 1",
			  "annotations": [["TextParameterAnnotation", "SQL"], ["ConditionalAnnotation", "!=", "flag", "true"]]},
			 {"name": "columns", "type": "list", "description": "d", "default": null, "optional": true,
			  "annotations": [["SelectedColumnAnnotation", "data"]], "inner_types": [{"name": "c", "type": "string", "description": "d", "default": null, "optional": false}]}]""";

	@BeforeAll
	static void start() throws Exception {
		PelTestSupport.startPlugin(Map.of());
	}

	/** Loads the demo extension under the given namespace, with the scale operator's JSON text replaced. */
	static PythonExtension load(String namespace, String from, String to) throws Exception {
		String json = Files.readString(PelTestSupport.DEMO_SOURCES.resolve("extension.json"))
				.replace("\"namespace\": \"demo\"", "\"namespace\": \"" + namespace + "\"");
		// replace leaves the JSON unchanged when from is absent, so this guard stops a case from
		// passing on an unmodified extension.
		assertTrue(json.contains(from), from);
		// There is one zip per namespace, and loading the same namespace again overwrites it.
		Path zip = PelTestSupport.ROOT.resolve("parser").resolve(namespace + ".zip");
		Files.createDirectories(zip.getParent());
		PelTestSupport.zip(PelTestSupport.DEMO_SOURCES, zip, Map.of("extension.json", json.replace(from, to)));
		return PythonExtensionLoader.loadExtensionFromFile(zip);
	}

	@Test
	void parametersFollowTheirSpecification() throws Exception {
		PythonExtensionRegistry.INSTANCE.registerExtension(load("params",
				"\"parameters\": [\n\t\t\t\t{\"name\": \"factor\"", "\"parameters\": " + PARAMETERS + ", \"old\": [{\"name\": \"factor\""), true);
		Operator op = OperatorService.createOperator("py_params:scale");
		assertEquals("exact", op.getParameterAsString("mode"));
		// A category's int value is its index: "exact" in ["fast", "exact"] gives 1.
		assertEquals(1, op.getParameterAsInt("mode"));
		assertInstanceOf(ParameterTypeAttributeSubset.class, op.getParameterType("columns"));

		// detail is shown and mandatory while mode is "exact"; the bad annotations are skipped
		ParameterType detail = op.getParameterType("detail");
		assertFalse(detail.isHidden());
		assertFalse(detail.isOptional());
		// The condition mode == exact no longer holds, so detail becomes hidden.
		op.setParameter("mode", "fast");
		assertTrue(op.getParameterType("detail").isHidden());

		// query is an SQL text shown only while flag is not true
		ParameterType query = op.getParameterType("query");
		assertInstanceOf(ParameterTypeText.class, query);
		assertEquals("select 1", op.getParameterAsString("query"));
		// flag defaults to true, so the condition flag != true fails and query is hidden until
		// flag is set to false.
		assertTrue(query.isHidden());
		op.setParameter("flag", "false");
		assertFalse(op.getParameterType("query").isHidden());
	}

	@Test
	void invalidEntriesRejectTheExtension() throws Exception {
		// The cases are an empty implementation, a removed description, a default replaced by
		// optional: true, a default of null on a mandatory parameter, and a misspelled "optional"
		// key on the input port.
		Map<String, String[]> cases = Map.of(
				"implementation", new String[]{"\"implementation\": \"operators.scale\"", "\"implementation\": \"\""},
				"description", new String[]{"\"description\": \"The factor.\", ", ""},
				"default", new String[]{"\"default\": \"scaled\"", "\"optional\": true"},
				"optional", new String[]{"\"default\": 2.0", "\"default\": null"},
				"input", new String[]{"\"optional\": false}],\n\t\t\t\"outputs\": [{\"name\": \"result\"", "\"optionl\": false}],\n\t\t\t\"outputs\": [{\"name\": \"result\""});
		for (Map.Entry<String, String[]> entry : cases.entrySet()) {
			PythonExtensionInvalidException error = assertThrows(PythonExtensionInvalidException.class,
					() -> load("bad" + entry.getKey(), entry.getValue()[0], entry.getValue()[1]), entry.getKey());
			// Only the implementation case checks the message text; the other cases only check
			// that loading throws.
			if (entry.getKey().equals("implementation")) {
				assertTrue(error.getMessage().contains("implementation must not be empty"), error.getMessage());
			}
		}
	}
}
