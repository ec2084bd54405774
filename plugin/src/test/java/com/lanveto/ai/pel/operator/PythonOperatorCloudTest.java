/*
 * Launches the runner script with python3 on a port the system chooses, reads the address it
 * prints, and starts the plug-in in cloud mode with that address and a fresh random key. The tests
 * run the scale operator through a server the runner starts, check that server through the
 * runner's authenticated process list, and check that an unknown key fails. The runner process is
 * shared by all tests and destroyed after the last one.
 */
package com.lanveto.ai.pel.operator;

import com.lanveto.ai.pel.PelTestSupport;
import com.lanveto.ai.pel.python.exception.PyRunnerPasswordDecryptionException;
import com.lanveto.ai.pel.server.WebsocketService;
import com.lanveto.ai.pel.server.cloud.CloudServerService;
import com.solrevex.adaption.belt.IOTable;
import com.solrevex.operator.UserError;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs a Python operator on the cloud: through a server that the extension runner (its stand-in, stubs/runner) started
 * for {@link CloudServerService}.
 */
class PythonOperatorCloudTest {

	/**
	 * 32 random bytes encoded as Base64 give a new key for each run, handed to both the runner and
	 * the plug-in.
	 */
	static final String KEY = newKey();
	static java.lang.Process runner;
	static String address;

	static String newKey() {
		byte[] key = new byte[32];
		new SecureRandom().nextBytes(key);
		return Base64.getEncoder().encodeToString(key);
	}

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the runner pick a free port. stderr is inherited so runner errors appear in
		// the test output, while stdout stays readable for the address.
		runner = new ProcessBuilder("python3", "../stubs/runner/runner.py", "--port", "0",
				"--scripts-dir", "src/main/resources/com/lanveto/extension/resources/scripts/wrapper/v1",
				"--python", PelTestSupport.DISTRIBUTIONS.resolve("demo-env/bin/python").toString(),
				"--secret-key", KEY, "--extensions-dir", PelTestSupport.EXTENSIONS.toString())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the runner prints its first line. The address is the text after the last
		// space, so that line must end with host:port.
		String line = new BufferedReader(new InputStreamReader(runner.getInputStream())).readLine();
		address = line.substring(line.lastIndexOf(' ') + 1);
		PelTestSupport.startPlugin(Map.of("pysdk.onCloud", "true", "pysdk.pel.pyExtRunnerAddress", address,
				"pysdk.pel.pyExtRunnerSecretKey", KEY));
	}

	@AfterAll
	static void stop() {
		// Kills the runner without waiting for it to exit.
		runner.destroy();
	}

	/** The runner's process list. */
	static String processList() throws Exception {
		// Basic authentication with user "pel_user" and the shared key as the password.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://" + address + "/process_list"))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(("pel_user:" + KEY).getBytes())).build(),
				HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	void runsOnRunnerServerUntilShutdown() throws Exception {
		assertEquals(PythonOperatorCmdTest.SCALED, PelTestSupport.text(PelTestSupport.run(
				List.of(new IOTable(PelTestSupport.fruitTable())), PythonOperatorCmdTest.scale()).get(0)));
		// The run above started one server; its id is the first remote source key.
		String server = WebsocketService.INSTANCE.getRemoteSources().keySet().iterator().next();
		assertTrue(processList().contains(server));
		// The plug-in reaches that server over a WebSocket URL built from the runner address and
		// the server id.
		assertEquals("ws://" + address + "/servers/" + server, WebsocketService.INSTANCE.getRemoteSources().get(server).get("url"));

		CloudServerService.INSTANCE.shutdownAllServers();
		// After shutdown the runner no longer lists the server.
		assertFalse(processList().contains(server));
	}

	@Test
	void wrongSecretKeyFails() throws Exception {
		// Stops existing servers, so the next run has to start a new one under the changed key
		// instead of reusing a running server.
		CloudServerService.INSTANCE.shutdownAllServers();
		// Replaces the key with a fresh random one that the runner does not know.
		System.setProperty("pysdk.pel.pyExtRunnerSecretKey", newKey());
		try {
			UserError error = assertThrows(UserError.class,
					() -> PelTestSupport.run(List.of(new IOTable(PelTestSupport.fruitTable())), PythonOperatorCmdTest.scale()));
			Throwable cause = error;
			// The decryption failure arrives wrapped in the UserError, so the loop walks the cause
			// chain until it finds it or runs out.
			while (cause != null && !(cause instanceof PyRunnerPasswordDecryptionException)) {
				cause = cause.getCause();
			}
			assertNotNull(cause, error::toString);
		} finally {
			// Restores the shared key even if the assertions fail, so later tests can reach the
			// runner again.
			System.setProperty("pysdk.pel.pyExtRunnerSecretKey", KEY);
		}
	}
}
