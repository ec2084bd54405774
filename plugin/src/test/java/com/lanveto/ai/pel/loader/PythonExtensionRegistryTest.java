/*
 * Records each registry event as "type namespace version" while a listener is attached, using
 * extensions built by PythonOperatorParserTest.load. evt 1.0.0 gives REGISTERED, while the older
 * 0.5.0 gives no event. 2.0.0 gives UNREGISTERED for 1.0.0, then REGISTERED. lack, which depends
 * on an absent extension, gives BROKEN. quiet is registered after the listener is removed, so it
 * adds nothing, and loud only triggers the second listener's "last".
 */
package com.lanveto.ai.pel.loader;

import com.lanveto.ai.pel.PelTestSupport;
import com.lanveto.ai.pel.loader.event.PythonExtensionRegistryEventListener;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The registry tells its listeners, in order, of each extension registered, replaced by a newer version or broken by
 * a missing dependency, and stops telling a removed listener.
 */
class PythonExtensionRegistryTest {

	@BeforeAll
	static void start() throws Exception {
		PelTestSupport.startPlugin(Map.of());
	}

	@Test
	void listenersHearRegistrationChanges() throws Exception {
		// Events are added from other threads while the test thread polls, so the list must
		// tolerate concurrent use.
		List<String> events = new CopyOnWriteArrayList<>();
		PythonExtensionRegistryEventListener listener = (event, ext) -> events.add(event.getEventType() + " " + ext.getNamespace()
				+ " " + ext.getVersion().getShortLongVersion());
		PythonExtensionRegistry.INSTANCE.addEventListener(listener);
		// An empty from/to pair leaves the demo JSON as it is apart from the namespace, so this
		// registers version 1.0.0.
		PythonExtensionRegistry.INSTANCE.registerExtension(PythonOperatorParserTest.load("evt", "", ""), true);
		PythonExtensionRegistry.INSTANCE.registerExtension(PythonOperatorParserTest.load("evt",
				"\"version\": \"1.0.0\"", "\"version\": \"0.5.0\""), true);
		PythonExtensionRegistry.INSTANCE.registerExtension(PythonOperatorParserTest.load("evt",
				"\"version\": \"1.0.0\"", "\"version\": \"2.0.0\""), true);
		PythonExtensionRegistry.INSTANCE.registerExtension(PythonOperatorParserTest.load("lack", "\"vendor\": \"Lanveto\"",
				"\"vendor\": \"Lanveto\", \"dependencies\": [{\"name\": \"absent\", \"min_version\": \"1.0\"}]"), true);
		// All four events must arrive before the listener is removed; otherwise a late one would
		// be lost and the list would differ.
		PelTestSupport.await(() -> events.size() >= 4);
		PythonExtensionRegistry.INSTANCE.removeEventListener(listener);
		PythonExtensionRegistry.INSTANCE.registerExtension(PythonOperatorParserTest.load("quiet", "", ""), true);
		// The final list only matches if quiet produced nothing and loud produced only this
		// listener's "last".
		PythonExtensionRegistry.INSTANCE.addEventListener((event, ext) -> events.add("last"));
		PythonExtensionRegistry.INSTANCE.registerExtension(PythonOperatorParserTest.load("loud", "", ""), true);
		PelTestSupport.await(() -> events.contains("last"));
		assertEquals(List.of("PYTHON_EXTENSION_REGISTERED py_evt 1.0.0", "PYTHON_EXTENSION_UNREGISTERED py_evt 1.0.0",
				"PYTHON_EXTENSION_REGISTERED py_evt 2.0.0", "PYTHON_EXTENSION_BROKEN py_lack 1.0.0", "last"), events);
	}
}
