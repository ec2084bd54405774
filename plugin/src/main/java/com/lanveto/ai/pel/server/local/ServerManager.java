package com.lanveto.ai.pel.server.local;

import com.lanveto.ai.pel.distribution.PythonDistributionReference;
import com.lanveto.ai.pel.python.exception.ServerExitException;
import com.lanveto.ai.pel.python.exception.ServerTimeoutException;
import com.lanveto.ai.pel.server.ServerHandle;
import com.lanveto.ai.pel.util.ExternalProcess;
import com.lanveto.ai.pel.util.ExternalProcessTools;
import com.solrevex.tools.CleanupHooks;
import com.solrevex.tools.ConsumerWithThrowable;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ValidationUtilV2;

import java.io.IOException;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;

/**
 * This class manages the server lifecycle. It controls startup via the locks,
 * holds the credentials and stores a {@link CompletableFuture} for asynchronous cleanup
 * of the server resources.
 */
class ServerManager {

	// the startup lock is released once the server reports being ready, shutting
	// down or finished, or when its process has exited
	private ExternalProcess serverProcess;
	/**
	 * Guards lock so that it never holds more than one permit.
	 */
	private boolean startupLockReleased;
	private CompletableFuture<Void> cleanUpFuture;
	/**
	 * Starts with zero permits, so getServerHandle blocks until the server reports a state or its
	 * process exits.
	 */
	private final Semaphore lock;
	private final PythonDistributionReference distRef;
	private final ServerStateManager stateManager;
	private final Function<Process, Process> releaseLock;
	private final Consumer<Process> cleanup;

	private final ServerHandle handle;

	ServerManager(String id, char[] credentials, String port, PythonDistributionReference distRef, Path serverDir) {
		handle = new ServerHandle(credentials, "localhost", port, id, null);
		this.distRef = distRef;

		lock = new Semaphore(0);
		// Runs on process exit ahead of cleanup, so waiters are freed even if the server never
		// logged a state.
		releaseLock = p -> {
			releaseStartupLock();
			return p;
		};
		cleanup = p -> {
			AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
				LogService.getRoot().log(Level.INFO, () -> "Shutting down local Python server " + id + " on port " + port);

				// kill subprocesses if they are still alive
				ExternalProcessTools.getSubprocesses(p).stream().filter(ProcessHandle::isAlive).forEach(ProcessHandle::destroyForcibly);
				// Waits up to 1000 ms per still-alive subprocess. Timeouts and failures are
				// suppressed.
				ExternalProcessTools.getSubprocesses(p).stream().filter(ProcessHandle::isAlive).map(ProcessHandle::onExit).forEach(ConsumerWithThrowable.suppress(f -> waitForProcessExit(f)));

				// cleanup server files
				try {
					FileUtils.deleteDirectory(serverDir.toFile());
				} catch (IOException thrown) {
					LogService.getRoot().log(Level.WARNING, thrown,
							() -> "Failed to remove Python server directory for server " + id);
					// A failed deletion is retried once by a cleanup hook; errors there are
					// ignored.
					CleanupHooks.addCleanupHook(() -> {
						try {
							FileUtils.deleteDirectory(serverDir.toFile());
						} catch (IOException thrown1) {
							// ignore
						}
					});
				}
				return null;
			});
		};
		stateManager = new ServerStateManager();
		ServerStateListener listener = new ServerStateListener() {
			
			@Override
			public void ready() {
				releaseStartupLock();
			}
			
			@Override
			public void shutdown() {
				releaseStartupLock();
			}
			
			@Override
			public void finished() {
				releaseStartupLock();
			}
		};
		stateManager.registerListener(listener);

		startupLockReleased = false;
	}

	void setServerProcess(ExternalProcess serverProcess) {
		this.serverProcess = ValidationUtilV2.requireNonNull(serverProcess, "serverProcess");
		// The chain runs releaseLock and then cleanup when the process future completes.
		// destroyServer waits on this future.
		cleanUpFuture = serverProcess.getProcessFuture().thenApply(releaseLock).thenAccept(cleanup);
	}

	char[] getCredentials() {
		return handle.getCredentials();
	}

	String getPort() {
		return handle.getPort();
	}

	String getId() {
		return handle.getId();
	}
	
	PythonDistributionReference getDistRef() {
		return distRef;
	}

	void acceptStdOut(String logLine) {
		stateManager.acceptStdOut(getId(), logLine);
	}

	void acceptStdErr(String logLine) {
		stateManager.acceptStdErr(getId(), logLine);
	}

	ServerHandle getServerHandle() throws InterruptedException, ServerTimeoutException, ServerExitException {
		// acquire lock, will be released if server is ready or dead
		lock.acquire();
		try {
			// The permit is returned in finally, so after startup every caller passes straight
			// through. A shutdown or finished state also releases it, hence the READY check.
			if (!serverProcess.getProcess().isAlive() || stateManager.getState() != ServerStateManager.ServerState.READY) {
				throw new ServerExitException();
			}
			return handle;
		} finally {
			// release lock for other clients (cannot check THIS process here, since we may
			// retry if an error occurred, but server restarted in the meantime)
			lock.release();
		}
	}

	boolean isActive() {
		// A manager without an attached process counts as active, since it is still starting.
		return serverProcess == null || serverProcess.getProcess().isAlive();
	}

	void destroyServer() {
		// When interrupted, forcible destruction replaces the graceful destroy-and-wait sequence.
		// Cleanup is still awaited for up to one minute.
		AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
			// if thread was interrupted on a prior blocking method do not block anymore
			if (Thread.currentThread().isInterrupted()) {
				// destroy the whole process tree
				ExternalProcessTools.getSubprocesses(serverProcess).forEach(ProcessHandle::destroyForcibly);
				ConsumerWithThrowable.suppress(f -> {
					try {
						awaitCleanUp();
					} catch (Throwable thrown) {
						throw rethrow(thrown);
					}
				}).accept(null);
			} else {

				// destroy the whole process tree
				ExternalProcessTools.getSubprocesses(serverProcess).forEach(ProcessHandle::destroy);
				// give some time to clean up resources
				try {
					// Gives the process tree SHUTDOWN_MILLIS (1000 ms) to exit before the forced
					// kill.
					serverProcess.getProcess().waitFor(LocalServerService.SHUTDOWN_MILLIS, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					// we close right now regardless of shutdown status
				}
				// in case we are still alive, kill forcibly
				ExternalProcessTools.getSubprocesses(serverProcess).forEach(ProcessHandle::destroyForcibly);

				// wait for cleanup
				ConsumerWithThrowable.suppress(f -> {
					try {
						awaitCleanUp();
					} catch (Throwable thrown) {
						throw rethrow(thrown);
					}
				}).accept(null);
			}
			return null;
		});
	}

	/**
	 * Releases the server startup lock once, so that waiting clients can proceed.
	 */
	private synchronized void releaseStartupLock() {
		// Called from several listener callbacks and from process exit. Releasing only once keeps
		// the permit count at most one.
		if (!startupLockReleased) {
			startupLockReleased = true;
			lock.release();
		}
	}
	
	/**
	 * Waits up to one minute for the cleanup future, ignoring interrupts meanwhile and restoring
	 * the interrupt status afterwards.
	 */
	private void awaitCleanUp() throws Exception {
		boolean interrupted = Thread.interrupted();
		long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(1);
		try {
			while (true) {
				try {
					cleanUpFuture.get(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
					return;
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
		} finally {
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private static void waitForProcessExit(CompletableFuture subProcess) throws Throwable {
		subProcess.get(LocalServerService.SHUTDOWN_MILLIS, TimeUnit.MILLISECONDS);
	}

	/**
	 * Throws the given Throwable unchecked. The RuntimeException return type only lets callers
	 * write "throw rethrow(...)".
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T{
		throw (T)thrown;
	}
}
