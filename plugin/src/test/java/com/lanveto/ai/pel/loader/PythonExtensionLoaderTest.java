/*
 * Writes variant zips of the demo extension into two lookup folders, starts the plug-in with a
 * third, missing folder and a whitelist, and checks what the loader and the registry singleton
 * made of them. variant() rewrites the demo's extension.json by literal text replacement; states()
 * and ext() read the registry. With OrderAnnotation, the ordered tests run 1, 2, 3 and the
 * unannotated operator test runs after them. The reload test must therefore restore the start
 * states, and the operator test sees freshly reloaded extensions.
 */
package com.lanveto.ai.pel.loader;

import com.lanveto.ai.pel.PelTestSupport;
import com.lanveto.ai.pel.distribution.PythonDistributionHandler;
import com.lanveto.ai.pel.distribution.PythonDistributionStatus;
import com.lanveto.ai.pel.python.exception.PythonExtensionInvalidException;
import com.solrevex.gui.tools.OperatorColorRegistry;
import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.operator.Operator;
import com.solrevex.operator.UserError;
import com.solrevex.operator.ports.Port;
import com.solrevex.tools.OperatorService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Loads extensions from two lookup folders at the start and checks the states the loader gives them, their operators,
 * colours and error texts, then the registry's version and dependency rules and a reload (last, as they change states).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PythonExtensionLoaderTest {

	/**
	 * This folder is listed second in the lookup setting, so it is read after EXTENSIONS.
	 */
	static final Path EXTRA = PelTestSupport.ROOT.resolve("more-extensions");
	/**
	 * This is the entry path of the error-text properties inside a zip. Variants put an empty file
	 * or a one-line file there.
	 */
	static final String NO_ERRORS = "resources/i18n/errors.properties";
	/** the states after the start */
	static final Map<String, ExtensionState> STATES = Map.of("py_demo", ExtensionState.READY, "py_more", ExtensionState.READY,
			"py_nodist", ExtensionState.NOT_READY, "py_needy", ExtensionState.MISSING_DEPENDENCY,
			"py_waiting", ExtensionState.MISSING_DEPENDENCY, "py_banned", ExtensionState.FORBIDDEN);

	/**
	 * Writes the demo extension with another namespace, version and dependencies; its environment is demo-env, but
	 * nodist-env (no distribution folder) for "nodist".
	 */
	static Path variant(Path zip, String namespace, String version, String dependencies, Map<String, String> entries) throws IOException {
		// The copy is needed because callers pass immutable Map.of maps, and put would fail on
		// those.
		Map<String, String> replaced = new HashMap<>(entries);
		// For example, variant(zip, "more", "2.0.0", "[...]", ...) gives namespace more, version
		// 2.0.0, environment demo-env, and the dependencies array placed right after the vendor
		// field.
		replaced.put("extension.json", Files.readString(PelTestSupport.DEMO_SOURCES.resolve("extension.json"))
				.replace("\"namespace\": \"demo\"", "\"namespace\": \"" + namespace + "\"")
				.replace("\"version\": \"1.0.0\"", "\"version\": \"" + version + "\"")
				.replace("\"environment\": \"demo-env\"", "\"environment\": \"" + (namespace.equals("nodist") ? "nodist-env" : "demo-env") + "\"")
				.replace("\"vendor\": \"Lanveto\"", "\"vendor\": \"Lanveto\", \"dependencies\": " + dependencies));
		// Zips go into folders that may not exist yet, such as EXTRA or the later folder.
		Files.createDirectories(zip.getParent());
		return PelTestSupport.zip(PelTestSupport.DEMO_SOURCES, zip, replaced);
	}

	static Map<String, ExtensionState> states() {
		return PythonExtensionRegistry.INSTANCE.getAllExtensions().stream()
				.collect(Collectors.toMap(PythonExtension::getNamespace, PythonExtension::getCurrentState));
	}

	static PythonExtension ext(String namespace) {
		// Registry namespaces carry a py_ prefix, so ext("demo") looks up py_demo.
		return PythonExtensionRegistry.INSTANCE.getExtensionForNamespace("py_" + namespace);
	}

	@BeforeAll
	static void start() throws Exception {
		Path ext = PelTestSupport.EXTENSIONS;
		// the first folder is read first: an older "demo" comes after the newer, an older "more" before the newer
		variant(EXTRA.resolve("demo-old.zip"), "demo", "0.9.0", "[]", Map.of());
		// more-1 gets an empty error file, and more-2 gets a bad_kind.short text. The operator
		// test later expects that text once 2.0.0 has won.
		variant(ext.resolve("more-1.zip"), "more", "1.0.0", "[]", Map.of(NO_ERRORS, ""));
		variant(EXTRA.resolve("more-2.zip"), "more", "2.0.0", "[{\"name\": \"demo\", \"min_version\": \"1.0.0\"}]",
				Map.of(NO_ERRORS, "bad_kind.short=More cannot use {0}.\n"));
		// nodist points at nodist-env, which has no distribution folder, so it ends NOT_READY.
		variant(ext.resolve("nodist.zip"), "nodist", "1.0.0", "[]", Map.of());
		// needy asks for demo 2.0.0, but the newest demo is 1.0.0, so py_demo is its missing
		// dependency.
		variant(ext.resolve("needy.zip"), "needy", "1.0.0", "[{\"name\": \"demo\", \"min_version\": \"2.0.0\"}]", Map.of());
		// No lookup folder provides absent at start, so waiting stays MISSING_DEPENDENCY.
		variant(ext.resolve("waiting.zip"), "waiting", "1.0.0", "[{\"name\": \"absent\", \"min_version\": \"1.0\"}]", Map.of());
		// banned is not on the whitelist below, which gives it FORBIDDEN.
		variant(ext.resolve("banned.zip"), "banned", "1.0.0", "[]", Map.of());
		// An empty extension.json makes this zip invalid. It lies in a lookup folder, yet STATES
		// has no entry for it, so start-up must skip it.
		PelTestSupport.zip(PelTestSupport.DEMO_SOURCES, ext.resolve("broken.zip"), Map.of("extension.json", ""));
		// The three locations are separated by ';', and the last does not exist. The whitelist
		// mixes bare names, a prefixed name with a version in brackets, and a malformed entry.
		PelTestSupport.startPlugin(Map.of(
				"pysdk.pel.extLoc", ext + ";" + EXTRA + ";" + PelTestSupport.ROOT.resolve("missing"),
				"python_sdk.security.extensions.whitelist", "demo, py_more[2.0.0], nodist, needy, waiting, absent, not valid!"));
	}

	@Test
	@Order(1)
	void startLoadsExtensionsWithTheirStates() throws Exception {
		PelTestSupport.await(() -> ext("demo").getCurrentState() == ExtensionState.READY
				&& ext("more").getCurrentState() == ExtensionState.READY);
		// nodist never reaches READY, so the test waits for its distribution to fail instead.
		PelTestSupport.await(() -> PythonDistributionHandler.INSTANCE.getDistributionStatus(ext("nodist").getPythonDist())
				== PythonDistributionStatus.FAILED_TO_REGISTER);
		// Exact map equality also proves that no old version and no broken zip stayed in the
		// registry.
		assertEquals(STATES, states());
		// the newest version wins whichever is seen first
		assertEquals(new VersionNumber(1, 0, 0), ext("demo").getVersion());
		// more 2.0.0 from EXTRA wins although more-1 is read first.
		assertEquals(new VersionNumber(2, 0, 0), ext("more").getVersion());
		assertEquals(Set.of("py_demo"), ext("needy").getMissingDependencies().stream()
				.map(PythonExtensionDependency::getNamespace).collect(Collectors.toSet()));
		// operators of extensions that cannot run are not offered
		assertNotNull(OperatorService.getOperatorDescription("py_nodist:scale"));
		// In this setup nodist keeps its operator despite the failed distribution; only the
		// missing-dependency and forbidden extensions lose theirs.
		assertEquals(ext("more"), ((PythonOperatorDescription) OperatorService.getOperatorDescription("py_more:scale")).getExtension());
		for (String missing : List.of("py_needy:scale", "py_waiting:scale", "py_banned:scale")) {
			assertNull(OperatorService.getOperatorDescription(missing), missing);
		}
		// Loading the broken zip directly throws, and start-up had to survive exactly this.
		assertThrows(PythonExtensionInvalidException.class,
				() -> PythonExtensionLoader.loadExtensionFromFile(PelTestSupport.EXTENSIONS.resolve("broken.zip")));
	}

	@Test
	void operatorsComeWithParametersPortsColoursAndErrorTexts() throws Exception {
		Operator scale = OperatorService.createOperator("py_demo:scale");
		assertEquals(2.0, scale.getParameterAsDouble("factor"));
		assertEquals("scaled", scale.getParameterAsString("label"));
		assertEquals(List.of("data"), scale.getInputPorts().getAllPorts().stream().map(Port::getName).toList());
		assertEquals(List.of("result"), scale.getOutputPorts().getAllPorts().stream().map(Port::getName).toList());
		assertEquals("#4b8bbe", OperatorColorRegistry.getColor("py_demo:use"));
		// Keys take the form pel.<namespace>.<key>, with "x" filling {0}. The py_more text comes
		// from more-2.zip, so the reloaded newest version's resources are the ones used.
		assertEquals("The kind x is not allowed.", new UserError(null, "pel.py_demo.bad_kind", "x").getMessage());
		assertEquals("More cannot use x.", new UserError(null, "pel.py_more.bad_kind", "x").getMessage());
	}

	@Test
	@Order(2)
	void registryKeepsNewestVersionAndResolvesDependenciesLater() throws Exception {
		// This folder is in no lookup location, so the reload never sees these zips; this is why
		// py_absent has no operator afterwards.
		Path dir = PelTestSupport.ROOT.resolve("later");
		// a newer extension waiting for "absent", registered before it, replaces the older one
		PythonExtension waiting = PythonExtensionLoader.loadExtensionFromFile(variant(dir.resolve("waiting-2.zip"), "waiting", "2.0.0",
				"[{\"name\": \"absent\", \"min_version\": \"1.0\"}]", Map.of()));
		PythonExtensionRegistry.INSTANCE.registerExtension(waiting, true);
		// waiting is registered before its dependency exists, so it stays MISSING_DEPENDENCY.
		assertEquals(ExtensionState.MISSING_DEPENDENCY, waiting.getCurrentState());
		PythonExtension absent = PythonExtensionLoader.loadExtensionFromFile(variant(dir.resolve("absent-1.zip"), "absent", "1.0.0", "[]", Map.of()));
		PythonExtensionRegistry.INSTANCE.registerExtension(absent, true);
		// the extension waiting for it is registered and its distribution too
		PelTestSupport.await(() -> waiting.getCurrentState() == ExtensionState.READY);
		assertEquals(waiting, ext("waiting"));
		assertNotNull(OperatorService.getOperatorDescription("py_waiting:scale"));

		// "0.5" is lower than the registered 1.0.0, so older ends OLD_VERSION and 1.0.0 stays in
		// place.
		PythonExtension older = PythonExtensionLoader.loadExtensionFromFile(variant(dir.resolve("absent-0.zip"), "absent", "0.5", "[]", Map.of()));
		PythonExtensionRegistry.INSTANCE.registerExtension(older, true);
		assertEquals(ExtensionState.OLD_VERSION, older.getCurrentState());
		PythonExtension newer = PythonExtensionLoader.loadExtensionFromFile(variant(dir.resolve("absent-2.zip"), "absent", "2.0.0", "[]", Map.of()));
		PythonExtensionRegistry.INSTANCE.registerExtension(newer, true);
		// Registering 2.0.0 demotes the registered 1.0.0 and takes over its operator.
		assertEquals(ExtensionState.OLD_VERSION, absent.getCurrentState());
		assertEquals(newer, ext("absent"));
		assertEquals(newer, ((PythonOperatorDescription) OperatorService.getOperatorDescription("py_absent:scale")).getExtension());
	}

	@Test
	@Order(3)
	void reloadReplacesAllExtensions() throws Exception {
		PythonExtension demo = ext("demo");
		PythonExtensionLoader.loadExtensions(true, Optional.empty(), () -> false);
		// The old instance is UNLOADED by the time the call returns; fresh instances then reach
		// the start states again.
		assertEquals(ExtensionState.UNLOADED, demo.getCurrentState());
		PelTestSupport.await(() -> STATES.equals(states()));
		assertNotSame(demo, ext("demo"));
		assertEquals(ext("demo"), ((PythonOperatorDescription) OperatorService.getOperatorDescription("py_demo:scale")).getExtension());
		assertNull(OperatorService.getOperatorDescription("py_absent:scale"));
	}
}
