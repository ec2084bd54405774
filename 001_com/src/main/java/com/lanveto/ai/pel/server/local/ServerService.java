/*
 * Keeps one local Python server per distribution reference, starting it when first needed and
 * handing out ServerResource usages through each ServerManager. openServerResource first tries a
 * path that reuses the registered manager and takes shutDownLock only to replace it. If the server
 * it then opens has timed out or exited, it retries with lookup, start and open all done under the
 * lock. startServer writes the script sources to a fresh temp directory, picks a port, builds
 * credentials from the script arguments and launches a shell script whose log output drives the
 * manager's state. A shutdown hook sets shutDownRequested and destroys every registered server.
 */
package com.lanveto.ai.pel.server.local;

import com.lanveto.ai.pel.distribution.PythonDistributionReference;
import com.lanveto.ai.pel.python.exception.ServerExitException;
import com.lanveto.ai.pel.python.exception.ServerStartupException;
import com.lanveto.ai.pel.python.exception.ServerTimeoutException;
import com.lanveto.ai.pel.python.script.PythonBaseScript;
import com.lanveto.ai.pel.python.script.PythonStreamProvider;
import com.lanveto.ai.pel.python.settings.PythonSDKSettings;
import com.lanveto.ai.pel.python.util.PythonDistributionTools;
import com.lanveto.ai.pel.python.util.PythonRunnerTools;
import com.lanveto.ai.pel.util.ExternalProcess;
import com.lanveto.ai.pel.util.ExternalProcessBuilder;
import com.lanveto.ai.pel.util.FileTools;
import com.solrevex.SolreVex;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ShutdownHooks;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;

/**
 * {@link ServerService} handles PEL-spawned local server processes and their resources
 *
 */
public enum ServerService {

	INSTANCE;

	/**
	 * Used by ServerManager.destroyServer as the graceful wait before the server's subprocesses
	 * are killed forcibly.
	 */
	static final long SHUTDOWN_MILLIS = 1000;
	/**
	 * Characters that are unsafe in file names; generateID replaces them because the ID becomes
	 * the server's directory name.
	 */
	private static final String BLACKLISTED_REGEX = "[\\/\\\\\\:\\<\\>\\*\\?\\\"\\|]";
	private static final String SERVER_HOST = "localhost";
	private static final Path ROOT_SERVER_DIR = FileTools.getTempDirectory();

	/**
	 * Volatile because the shutdown hook thread sets it while opening threads read it without
	 * holding shutDownLock.
	 */
	private volatile boolean shutDownRequested = false;
	/**
	 * A single permit, so starting and registering a server cannot overlap with another start or
	 * with shutdownAllServers.
	 */
	private final Semaphore shutDownLock = new Semaphore(1);
	private final Map<PythonDistributionReference, ServerManager> distToServerMap;

	ServerService() {
		distToServerMap = new ConcurrentHashMap<>();
		ShutdownHooks.addShutdownHook(() -> {
			LogService.getRoot().log(Level.INFO, () -> "ServerService in ShutdownHook");
			shutDownRequested = true;
			shutdownAllServers();
		});
	}

	/**
	 * Returns the number of active servers
	 *
	 * @return active server count
	 */
	public long getActiveServerCount() {
		// isActive opens and closes a resource on each manager, so counting can block on a server
		// that is still starting and can arm its idle-shutdown timer.
		return distToServerMap.values()
				.stream()
				.filter(ServerManager::isActive)
				.count();
	}

	/**
	 * Shut down all servers.
	 */
	public void shutdownAllServers() {
		try {
			shutDownLock.acquire();
		} catch (InterruptedException e) {
			// When interrupted while waiting, the servers are still destroyed, only without
			// holding the lock.
			Thread.currentThread().interrupt();
			distToServerMap.values()
					.forEach(ServerManager::destroyServer);
			return;
		}
		try {
			distToServerMap.values()
					.forEach(ServerManager::destroyServer);
		} finally {
			shutDownLock.release();
		}
	}

	/**
	 * Open a server resource for given distribution and script
	 *
	 * @param distRef the Python distribution reference to launch the server with
	 * @param script  the script to execute
	 * @return an {@link AutoCloseable} resource that wraps a server instance to allow execution of given script with given distribution
	 * @throws Exception if anything goes wrong
	 */
	public ServerResource openServerResource(PythonDistributionReference distRef, PythonBaseScript script) throws Exception {
		try {
			return parallelOpenServerResource(distRef, script);
		} catch (ServerTimeoutException | ServerExitException e) {
			// A timeout or exit from the parallel path means the server it found or started went
			// bad, so the slower path retries everything under the lock.
			return sequentialOpenServerResource(distRef, script);
		}
	}

	private ServerResource parallelOpenServerResource(PythonDistributionReference distRef, PythonBaseScript script) throws Exception { // NOSONAR throws ServerExitException and ServerTimeoutException
		if (shutDownRequested) {
			throw new InterruptedException("Shutdown requested");
		}
		ServerManager serverManager = distToServerMap.get(distRef);
		if (serverManager != null) {
			try {
				return serverManager.openResource();
			} catch (ServerTimeoutException | ServerExitException e) {
				// if server is in a bad state, fall through to locking and server instantiation
			}
		}
		shutDownLock.acquire();
		try {
			if (shutDownRequested) {
				throw new InterruptedException("Shutdown requested");
			}
			// Same reference, including both null, means no other thread replaced the stale
			// manager seen above, so this thread starts one; otherwise it reuses the one another
			// thread registered.
			if (serverManager == distToServerMap.get(distRef)) {
				serverManager = startServer(distRef, script);
				distToServerMap.put(distRef, serverManager);
			} else {
				serverManager = distToServerMap.get(distRef);
			}
		} finally {
			shutDownLock.release();
		}
		// Opened outside the lock: openResource waits on the manager's start-up semaphore, so
		// other distributions are not held up while this server starts.
		return serverManager.openResource();
	}

	private ServerResource sequentialOpenServerResource(PythonDistributionReference distRef, PythonBaseScript script) throws Exception {
		shutDownLock.acquire();
		try {
			if (shutDownRequested) {
				throw new InterruptedException("Shutdown requested");
			}
			ServerManager manager = distToServerMap.get(distRef);
			if (manager != null) {
				try {
					return manager.openResource();
				} catch (ServerTimeoutException | ServerExitException e) {
					// if server is in a bad state, fall through to server instantiation
				}
			}
			manager = startServer(distRef, script);
			distToServerMap.put(distRef, manager);
			// Unlike the parallel path, this waits for the new server's start-up while still
			// holding shutDownLock.
			return manager.openResource();
		} finally {
			shutDownLock.release();
		}
	}

	private ServerManager startServer(PythonDistributionReference distRef, PythonBaseScript script) throws Exception { // NOSONAR throws Exception
		String serverID = generateID();
		String port = getEnginePort();
		if ("-1".equals(port)) {
			throw new ServerStartupException("Python Server could not be started: No free port.");
		}

		long serverSideIdleShutdown = PythonSDKSettings.getPythonServerIdleShutdown();
		// The server's own timeout is the local setting plus 60 seconds, e.g. 300 becomes 360, so
		// the Java-side idle timer normally acts first; a negative setting is passed on unchanged.
		if (serverSideIdleShutdown >= 0) {
			// use server's own idle shutdown as fallback
			serverSideIdleShutdown += 60;
		}

		// prepare arguments
		List<String> inputArguments = script.createArguments(null);

		// prepare server -- along with main file, this will be the working directory
		Path serverDir = ROOT_SERVER_DIR.resolve(serverID);
		// Also the process working directory; ServerManager deletes it once the process ends.
		Files.createDirectories(serverDir);

		// write content to disk
		List<PythonStreamProvider> sourceProviders = script.createSourceProviders(null);
		PythonRunnerTools.writeContentToDisk(sourceProviders, serverDir);

		// create invocation arguments
		Path mainSourceFile = serverDir.resolve(sourceProviders.get(0).getContentName());
		List<String> commands = PythonDistributionTools.createPythonInvocationCommands(distRef);
		commands.add(mainSourceFile.toString());
		commands.add("--port");
		commands.add(port);
		commands.add("--idle-timeout");
		commands.add(String.valueOf(serverSideIdleShutdown));
		commands.addAll(inputArguments);

		// write shell script
		Path shellScript = PythonDistributionTools.formatPythonInvocationCommandsAndWriteToShellScript(commands, serverDir);

		ServerManager serverManager = new ServerManager(serverID, findCredentials(inputArguments), port, distRef, serverDir);
		ExternalProcess serverProcess = ExternalProcessBuilder.newBuilder()
				.workingDir(serverDir)
				// make sure Python does not use legacy encryption
				.addEnv("CRYPTOGRAPHY_OPENSSL_NO_LEGACY", "True")
				.addEnv("CONDA_ENVS_PATH", PythonSDKSettings.getMiniforgeEnvDir().toAbsolutePath().toString())
				.outputConsumer(serverManager::acceptStdOut)
				.errorConsumer(serverManager::acceptStdErr)
				.id(String.format("Python server %s", script.getId()))
				.command(shellScript.toAbsolutePath().toString())
				.startProcess();
		// Must follow startProcess, because setServerProcess chains the release of the start-up
		// lock and the cleanup to the process future.
		serverManager.setServerProcess(serverProcess);
		LogService.getRoot().log(Level.INFO, () -> "Starting local python server " + serverID + " on port " + port);
		return serverManager;
	}

	/**
	 * Builds an HTTP Basic header value from the last --pw and --client values, e.g. client "c"
	 * and password "p" give "Basic Yzpw"; without --client only the password is encoded.
	 */
	private static char[] findCredentials(List<String> commands) {
		Iterator<String> iterator = commands.iterator();
		String pw = null;
		String client = null;
		while (iterator.hasNext()) {
			String command = iterator.next();
			// The continue keeps the password value from being tested as a --client flag.
			if ("--pw".equals(command) && iterator.hasNext()) {
				pw = iterator.next();
				continue;
			}
			if ("--client".equals(command) && iterator.hasNext()) {
				client = iterator.next();
			}
		}
		if (pw == null) {
			// Every server needs a password, so arguments without --pw are rejected before any
			// process starts.
			throw new IllegalArgumentException("Bug in PEL: Commands must contain password");
		}
		String credentials = client == null ? pw : client + ":" + pw;
		return ("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))).toCharArray();
	}

	private static String generateID() {
		return ("server_" + UUID.randomUUID()).replaceAll(BLACKLISTED_REGEX, "_");
	}

	private static String getEnginePort() {
		int rangeStartPort = PythonSDKSettings.getPythonServerMinPort();
		int rangeLength = PythonSDKSettings.getPythonServerMaxPort() - rangeStartPort + 1;
		// floorMod keeps the start index non-negative for negative hashes, e.g. a range of 10 and
		// hash -7 gives index 3.
		int startIndex = Math.floorMod(SolreVex.getLongVersion().hashCode(), rangeLength);
		int port = findFreePort(SERVER_HOST, rangeStartPort, rangeLength, startIndex);
		if (port < 0) {
			// If every port is taken, the start port is used anyway, and the warning records it.
			port = rangeStartPort + startIndex;
			LogService.getRoot().log(Level.WARNING, "No free port for Python Server found in range [" + rangeStartPort + ", " + (rangeStartPort + rangeLength - 1) + "], taking " + port);
		} else {
			LogService.getRoot().log(Level.FINE, "Found free port " + port + " for Python Server");
		}
		return String.valueOf(port);
	}

	private static int findFreePort(String host, int rangeStartPort, int rangeLength, int startIndex) {
		for (int i = 0; i < rangeLength; i++) {
			// Wraps around the range, e.g. start index 8 in a range of 10 tries indices 8, 9, 0,
			// 1, and so on.
			int index = (startIndex + i) % rangeLength;
			int testPort = rangeStartPort + index;
			if (!isSocketInUse(host, testPort)) {
				return testPort;
			}
		}
		return -1;
	}

	private static boolean isSocketInUse(String host, int port) {
		try {
			// A successful connection means something is listening; any IOException, such as a
			// refused connection, counts the port as free.
			Socket socket = new Socket(host, port);
			socket.close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

}
