package com.lanveto.ai.pel.server.local;

import com.lanveto.ai.pel.distribution.PythonDistributionReference;
import com.lanveto.ai.pel.python.exception.ServerExitException;
import com.lanveto.ai.pel.python.exception.ServerTimeoutException;
import com.lanveto.ai.pel.python.settings.PythonSDKSettings;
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
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;

/**
 * Stateful manager that keeps track of a single local server's state, usage, start-up and shutdown.
 *
 */
class ServerManager {

	private final String id;
	private final String port;
	private final char[] credentials;
	private final PythonDistributionReference distRef;
	private final ServerStateManager stateManager;

	private final AtomicInteger usages;
	/**
	 * Starts with zero permits, so openResource blocks until the startup lock is released exactly
	 * once (ready, shutdown, finished or process exit). After that the single permit makes the
	 * semaphore a mutex between resource opening and idle shutdown.
	 */
	private final Semaphore lock;
	private final long idleShutdownSeconds;
	private final AtomicReference<TimerTask> idleShutdownTask;
	/**
	 * Guarded by the synchronized releaseStartupLock; it keeps the permit from being added twice,
	 * which would let two threads hold the lock at once.
	 */
	private boolean startupLockReleased;
	private volatile boolean idleShutdown;

	private final Function<Process, Process> releaseLock;
	private final Consumer<Process> cleanup;
	private CompletableFuture<Void> cleanUpFuture;
	private ExternalProcess serverProcess;

	ServerManager(String id, char[] credentials, String port, PythonDistributionReference distRef, Path serverDir) {
		this.id = id;
		this.port = port;
		this.credentials = credentials;
		this.distRef = distRef;

		idleShutdownSeconds = PythonSDKSettings.getPythonServerIdleShutdown();
		LogService.getRoot().log(Level.FINE, () -> idleShutdownSeconds > 0 ?
				"Python server " + id + " will shut down after idling for " + idleShutdownSeconds + " seconds." :
				"Python server idle shutdown disabled for server " + id);

		// lock that must acquired by the thread that wants to access the server
		lock = new Semaphore(0);
		// idle shutdown timer
		idleShutdownTask = new AtomicReference<>();

		// Runs when the process exits, so threads waiting in openResource wake up even if the
		// server never logged a state line. They then see a dead process and get
		// ServerExitException.
		releaseLock = p -> {
			releaseStartupLock();
			return p;
		};

		cleanup = p -> AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
			LogService.getRoot().log(Level.INFO, () -> "Shutting down local Python server " + id + " on port " + port);
			// destroy server process
			ExternalProcessTools.getSubprocesses(p)
					.stream()
					.filter(ProcessHandle::isAlive)
					.forEach(ProcessHandle::destroyForcibly);
			// Second pass waits up to one second per subprocess that is still alive, so they are
			// gone before the directory is deleted. Timeouts are suppressed.
			ExternalProcessTools.getSubprocesses(p)
					.stream()
					.filter(ProcessHandle::isAlive)
					.map(ProcessHandle::onExit)
					.forEach(ConsumerWithThrowable.suppress(subProcess -> subProcess.get(1000, TimeUnit.MILLISECONDS)));

			// delete server directory
			try {
				FileUtils.deleteDirectory(serverDir.toFile());
			} catch (IOException e) {
				LogService.getRoot().log(Level.WARNING, e, () -> "Failed to remove Python server directory for server " + id);
				// Deletion can fail while files are still held; retry once more at cleanup time,
				// ignoring any further failure.
				CleanupHooks.addCleanupHook(() -> {
					try {
						FileUtils.deleteDirectory(serverDir.toFile());
					} catch (IOException ioe) { // NOSONAR nothing to be done
					}
				});
			}
			return null;
		});

		// when Python is ready, shutting down, or finished, the startup lock must be released
		stateManager = new ServerStateManager();
		stateManager.registerListener(new ServerStateListener() {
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
		});

		usages = new AtomicInteger(0);
		startupLockReleased = false;
		idleShutdown = false;
	}

	void setServerProcess(ExternalProcess serverProcess) {
		this.serverProcess = ValidationUtilV2.requireNonNull(serverProcess, "serverProcess");
		// Unblocks waiters before the slower teardown. destroyServer waits on this future to know
		// that cleanup has finished.
		cleanUpFuture = serverProcess.getProcessFuture()
				.thenApply(releaseLock)
				.thenAccept(cleanup);
	}

	char[] getCredentials() {
		return credentials;
	}

	String getPort() {
		return port;
	}

	String getId() {
		return id;
	}

	PythonDistributionReference getDistRef() {
		return distRef;
	}

	void acceptStdOut(String logLine) {
		stateManager.acceptStdOut(logLine);
	}

	void acceptStdErr(String logLine) {
		stateManager.acceptStdErr(logLine);
	}

	/**
	 * Opening and closing counts as one usage, so a check on an idle server can cancel and
	 * reschedule its idle timer. It blocks until startup settles.
	 */
	boolean isActive() {
		// try to open server
		try (ServerResource ignored = openResource()) {
			return true;
		} catch (ServerTimeoutException | ServerExitException e) {
			return false;
		} catch (InterruptedException e) {
			// reset interruption state
			Thread.currentThread().interrupt();
		}
		return false;
	}

	ServerResource openResource() throws InterruptedException, ServerTimeoutException, ServerExitException { // NOSONAR throws ServerExitException
		lock.acquire();
		try {
			// idle timeout kill server and subsequent resource request must return a timeout exception to be able to restart the server
			if (idleShutdown) {
				throw new ServerTimeoutException();
			}

			// Only a live process whose last known state is READY may be handed out.
			if (!serverProcess.getProcess().isAlive() || stateManager.getState() != ServerStateManager.ServerState.READY) {
				throw new ServerExitException();
			}
			// The first user after an idle period cancels the pending shutdown.
			if (usages.getAndIncrement() == 0) {
				if (idleShutdownTask.get() != null) {
					idleShutdownTask.get().cancel();
				}
			}
			return new ServerResource(this);
		} finally {
			lock.release();
		}
	}

	void closeResource() throws InterruptedException {
		if (usages.decrementAndGet() == 0) {
			// A zero or negative setting disables idle shutdown.
			if (idleShutdownSeconds <= 0) {
				return;
			}
			// acquire lock in case a new script attaches while the idle shutdown is initiated
			lock.acquire();
			try {
				// Recheck under the lock, since openResource may have added a user after the
				// decrement.
				if (usages.get() == 0) {
					idleShutdownTask.set(new TimerTask() {
						// TimerTask.cancel does not stop a run that is already blocked on the
						// lock; this flag lets that run return once it gets the lock.
						volatile boolean canceled = false;

						@Override
						public void run() {
							try {
								// waits for the lock, should that take long and we are already canceled, then just unblock
								lock.acquire();
							} catch (InterruptedException e) {
								// reset interruption state
								Thread.currentThread().interrupt();
								return;
							}
							try {
								if (canceled) {
									return;
								}

								if (usages.get() == 0 && !idleShutdown) {
									// Set before destroying, so later openResource calls throw
									// ServerTimeoutException and ServerService starts a
									// replacement.
									idleShutdown = true;
									destroyServer();
								}
							} finally {
								lock.release();
							}
						}

						@Override
						public boolean cancel() {
							canceled = true;
							return super.cancel();
						}
					});
					// Each scheduling starts a new daemon Timer thread. Delay is in milliseconds,
					// e.g. 300 s becomes 300000 ms.
					new Timer("python-server-idle-shutdown-timer", true).schedule(idleShutdownTask.get(), idleShutdownSeconds * 1000);
				}
			} finally {
				lock.release();
			}
		}
	}

	void destroyServer() {
		AccessController.doPrivileged((PrivilegedAction<Void>) () -> {
			// When interrupted, skip the graceful wait and kill at once. Still wait up to a minute
			// for cleanup.
			if (Thread.currentThread().isInterrupted()) {
				ExternalProcessTools.getSubprocesses(serverProcess)
						.forEach(ProcessHandle::destroyForcibly);
				ConsumerWithThrowable.suppress(ignore -> {
					try {
						cleanUpFuture.get(1, TimeUnit.MINUTES);
					} catch (Throwable e) { // NOSONAR use ExceptionUtil#throwOrWrap once exposed
						throw sneakyThrow(e);
					}
				}).accept(null);
				return null;
			}
			// gracefully destroy the process first and then forcibly once timeout is reached
			ExternalProcessTools.getSubprocesses(serverProcess)
					.forEach(ProcessHandle::destroy);
			// Gives the process SHUTDOWN_MILLIS to exit after a graceful destroy.
			try {
				// wait for the process to exit; if it is still alive after the timeout, it is destroyed forcibly
				serverProcess.getProcess().waitFor(ServerService.SHUTDOWN_MILLIS, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				// reset interruption state
				Thread.currentThread().interrupt();
			}

			ExternalProcessTools.getSubprocesses(serverProcess)
					.forEach(ProcessHandle::destroyForcibly);
			// wait for the clean up routine to finish (process cleanup, etc.)
			ConsumerWithThrowable.suppress(ignore -> {
				try {
					cleanUpFuture.get(1, TimeUnit.MINUTES);
				} catch (Throwable e) { // NOSONAR use ExceptionUtil#throwOrWrap once exposed
					throw sneakyThrow(e);
				}
			}).accept(null);
			return null;
		});
	}

	/**
	 * Only the first call adds the permit; all later calls do nothing.
	 */
	private synchronized void releaseStartupLock() {
		if (!startupLockReleased) {
			startupLockReleased = true;
			lock.release();
		}
	}

	/**
	 * Rethrows any throwable unchecked, so checked exceptions can leave the lambda passed to
	 * ConsumerWithThrowable.suppress.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

}
