/*
 * Keeps one local Python server per distribution reference, starting it on demand and sharing it
 * among callers. The singleton enum maps each distribution reference to a ServerManager paired
 * with the root process id of the script that started it. getServerHandle first asks an existing
 * manager without locking, and only then takes a one-permit semaphore, re-checks the map and
 * starts a new server. Starting writes the script sources into a fresh temp directory, builds a
 * command line with port and idle timeout, writes it to a shell script and launches it with output
 * routed to the manager. A shutdown hook sets a flag that rejects later requests and destroys
 * every registered server under the same semaphore.
 */
package com.lanveto.ai.pel.server.local;

import com.lanveto.ai.pel.distribution.PythonDistributionReference;
import com.lanveto.ai.pel.python.exception.PythonScriptRunnerException;
import com.lanveto.ai.pel.python.exception.ServerExitException;
import com.lanveto.ai.pel.python.exception.ServerStartupException;
import com.lanveto.ai.pel.python.exception.ServerTimeoutException;
import com.lanveto.ai.pel.python.script.PythonBaseScript;
import com.lanveto.ai.pel.python.script.PythonContentProvider;
import com.lanveto.ai.pel.python.settings.PythonSDKSettings;
import com.lanveto.ai.pel.python.util.PythonDistributionTools;
import com.lanveto.ai.pel.python.util.PythonRunnerTools;
import com.lanveto.ai.pel.server.ServerHandle;
import com.lanveto.ai.pel.util.ExternalProcess;
import com.lanveto.ai.pel.util.ExternalProcessBuilder;
import com.lanveto.ai.pel.util.FileTools;
import com.solrevex.SolreVex;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ShutdownHooks;
import com.solrevex.tools.container.Pair;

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

public enum LocalServerService {
	INSTANCE;

	/**
	 * ServerManager also reads this, as the grace period before forcible kill and as the wait for
	 * each subprocess to exit.
	 */
	static final long SHUTDOWN_MILLIS = 1000;

	/**
	 * Matches / \ : < > * ? " and |, which generateID replaces with underscores because the ID
	 * becomes a directory name.
	 */
	private static final String BLACKLISTED_REGEX = "[\\/\\\\\\:\\<\\>\\*\\?\\\"\\|]";
	private static final String SERVER_HOST = "localhost";
	private static final Path ROOT_SERVER_DIR = FileTools.getTempDirectory();

	/**
	 * Volatile because the shutdown hook thread writes it while request threads read it outside
	 * the lock.
	 */
	private volatile boolean shutDownRequested = false;
	/**
	 * Single permit serializes server creation against other creations and against
	 * shutdownAllServers.
	 */
	private final Semaphore lock;
	/**
	 * The String is the root process id of the script that started the server;
	 * parallelGetServerHandle uses it to decide whether a failure surfaces or triggers a restart.
	 */
	private final Map<PythonDistributionReference, Pair<ServerManager, String>> distToServerMap;

	LocalServerService() {
		lock = new Semaphore(1);
		distToServerMap = new ConcurrentHashMap<>();
		ShutdownHooks.addShutdownHook(() -> {
			LogService.getRoot().log(Level.INFO, () -> "LocalServerService in ShutdownHook");
			shutDownRequested = true;
			shutdownAllServers();
		});
	}

	/**
	 * @return number of active Python servers
	 */
	public long getActiveServerCount() {
		// ServerManager.isActive is true while no process is set yet, so a manager still being
		// started is counted.
		return distToServerMap.values().stream().map(Pair::getFirst).filter(ServerManager::isActive).count();
	}

	/**
	 * Shuts down all running Python servers started by this class
	 */
	public void shutdownAllServers() {
		try {
			lock.acquire();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			// since we were interrupted and want to shutdown, ignore locks and shutdown
			// anyway
			distToServerMap.values().forEach(p -> p.getFirst().destroyServer());
			return;
		}
		try {
			distToServerMap.values().forEach(p -> p.getFirst().destroyServer());
		} finally {
			lock.release();
		}
	}

	/**
	 * Starts a Python server if not already present. This server may be started or
	 * reused by parallel invocations of PEL.
	 * 
	 * @param script the Python script for which the server should be initialized
	 * @return the configured {@link ServerHandle} for communication with the python
	 *         server
	 */
	public ServerHandle getServerHandle(PythonDistributionReference distRef, PythonBaseScript script) throws Exception {

		// Only one retry: a timeout or exit on the second attempt propagates to the caller.
		try {
			return parallelGetServerHandle(distRef, script);
		} catch (ServerTimeoutException | ServerExitException e) {
			// server reported something abnormal, try once more
			return parallelGetServerHandle(distRef, script);
		}
	}

	private ServerHandle parallelGetServerHandle(PythonDistributionReference distRef, PythonBaseScript script) throws Exception {
		if (shutDownRequested){
			throw new InterruptedException("Shutdown requested");
		}
		// Lock-free fast path; ConcurrentHashMap allows this read while another thread holds the
		// lock.
		Pair<ServerManager, String> serverManagerAndProcess = distToServerMap.get(distRef);
		ServerManager serverManager = serverManagerAndProcess == null ? null : serverManagerAndProcess.getFirst();
		if (serverManager != null) {
			try {
				// Blocks until the manager's startup lock is released by ready, shutdown, finished
				// or process exit.
				return serverManager.getServerHandle();
			} catch (ServerTimeoutException | ServerExitException e) {
				// server was reported, if it is this process' server, don't mask the error
				if (serverManagerAndProcess.getSecond().equals(script.getRootProcessId())) {
					throw new PythonScriptRunnerException("Previously used python server cannot be reached.");
				}
			}
		}

		// server does not exist or was dropped due to error, create new one
		lock.acquire();
		try {

			if (shutDownRequested){
				throw new InterruptedException("Shutdown requested");
			}
			// check again in case other thread got us here
			Pair<ServerManager, String> newManagerPair = distToServerMap.get(distRef);
			// Identity comparison: if another thread stored a different manager while we waited
			// for the lock, reuse it; if the map still holds the failed manager or nothing, start
			// a new server and overwrite the entry.
			if (newManagerPair != null && serverManager != newManagerPair.getFirst()) {
				serverManager = newManagerPair.getFirst();
			} else {
				serverManager = startServer(distRef, script);
				distToServerMap.put(distRef, new Pair<>(serverManager, script.getRootProcessId()));
			}
		} finally {
			lock.release();
		}

		// Called after releasing the lock, so waiting for a slow startup does not block creation
		// for other distributions.
		return serverManager.getServerHandle();
	}

	private ServerManager startServer(PythonDistributionReference distRef, PythonBaseScript script) throws Exception {
		String serverID = generateID();
		String port = getEnginePort();
		if ("-1".equals(port)) {
			throw new ServerStartupException("Python Server could not be started: No free port.");
		}

		// These arguments must contain --pw, otherwise findCredentials throws
		// IllegalArgumentException.
		List<String> inputArguments = script.createArguments(null);

		// server module and input files
		Path serverDir = ROOT_SERVER_DIR.resolve(serverID);
		Files.createDirectories(serverDir);
		List<PythonContentProvider> sourceProviders = script.createSourceProviders(null);
		PythonRunnerTools.writeContentToDisk(sourceProviders, serverDir);
		// The first source provider is taken as the entry module the interpreter runs.
		Path mainSourceFile = serverDir.resolve(sourceProviders.get(0).getContentName());

		// command
		List<String> commands = PythonDistributionTools.createPythonInvocationCommands(distRef);
		commands.add(mainSourceFile.toString());
		commands.add("--port");
		commands.add(port);

		// idle time
		commands.add("--idle-timeout");
		commands.add(String.valueOf(PythonSDKSettings.getPythonServerIdleShutdown()));

		commands.addAll(inputArguments);

		Path shellScript = PythonDistributionTools.formatPythonInvocationCommandsAndWriteToShellScript(commands,
				serverDir);

		// The manager is created before the process so its stdout and stderr consumers exist from
		// the first output line.
		ServerManager serverManager = new ServerManager(serverID, findCredentials(inputArguments), port, distRef,
				serverDir);
		ExternalProcess serverProcess = ExternalProcessBuilder.newBuilder()//
				.workingDir(serverDir)//
				// keep the Python cryptography package from loading the OpenSSL legacy provider
				.addEnv("CRYPTOGRAPHY_OPENSSL_NO_LEGACY", "True")
				// set path to conda installation
				.addEnv("CONDA_ENVS_PATH", PythonSDKSettings.getMiniforgeEnvDir().toAbsolutePath().toString())
				.outputConsumer(serverManager::acceptStdOut)//
				.errorConsumer(serverManager::acceptStdErr)//
				.id(String.format("Python server %s", script.getId()))//
				.command(shellScript.toAbsolutePath().toString())//
				.startProcess();

		// Attaches the cleanup chain that releases the startup lock and deletes serverDir once the
		// process ends.
		serverManager.setServerProcess(serverProcess);
		LogService.getRoot().log(Level.INFO, () -> "Starting local python server " + serverID + " on port " + port);

		return serverManager;
	}

	/**
	 * The last value after each flag wins, and a flag at the end without a value is ignored.
	 * Example: ["--client", "c", "--pw", "p"] encodes "c:p" and returns "Basic " plus its Base64.
	 */
	private static char[] findCredentials(List<String> commands) {
		Iterator<String> iterator = commands.iterator();
		String pw = null;
		String client = null;
		while (iterator.hasNext()) {
			String command = iterator.next();
			if ("--pw".equals(command) && iterator.hasNext()) {
				pw = iterator.next();
			} else if ("--client".equals(command) && iterator.hasNext()) {
				client = iterator.next();
			}
		}
		if (pw == null) {
			throw new IllegalArgumentException("Bug in PEL: Commands must contain password");
		}
		String credentials = client == null ? pw : client + ":" + pw;
		return ("Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
				.toCharArray();
	}

	private static String generateID() {
		return ("server_" + UUID.randomUUID()).replaceAll(BLACKLISTED_REGEX, "_");
	}

	private static String getEnginePort() {
		// get startPort
		int rangeStartPort = PythonSDKSettings.getPythonServerMinPort();
		int rangeLength = PythonSDKSettings.getPythonServerMaxPort() - rangeStartPort + 1;
		// floorMod keeps the index in [0, rangeLength) even for a negative hash. Example: ports
		// 5000 to 5009 give length 10, hash -7 gives index 3, so probing starts at 5003.
		int startIndex = Math.floorMod(SolreVex.getLongTechnicalVersion().hashCode(), rangeLength);

		int port = findFreePort(SERVER_HOST, rangeStartPort, rangeLength, startIndex);
		if (port < 0) {
			// Falls back to the preferred port although it answered, so the server may fail to
			// bind.
			port = rangeStartPort + startIndex;
			LogService.getRoot().log(Level.WARNING, "No free port for Python Server found in range [" + rangeStartPort
					+ ", " + (rangeStartPort + rangeLength - 1) + "], taking " + port);
		} else {
			LogService.getRoot().log(Level.FINE, "Found free port " + port + " for Python Server");
		}

		return String.valueOf(port);
	}

	private static int findFreePort(String host, int rangeStartPort, int rangeLength, int startIndex) {
		for (int i = 0; i < rangeLength; i++) {
			// Wraps around the range: start index 8 with length 10 probes 8, 9, 0, 1 … 7.
			int index = (startIndex + i) % rangeLength;
			int testPort = rangeStartPort + index;
			if (!isSocketInUse(host, testPort)) {
				return testPort;
			}
		}
		return -1;
	}

	private static boolean isSocketInUse(String host, int port) {
		boolean inUse;
		try {
			(new Socket(host, port)).close();
			inUse = true;
		} catch (IOException e) {
			inUse = false;
		}
		return inUse;
	}
}
