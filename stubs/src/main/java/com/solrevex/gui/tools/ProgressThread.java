/* Stand-in for the data science studio's API: background tasks with progress. */
package com.solrevex.gui.tools;

import com.solrevex.tools.I18N;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ProgressListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

/**
 * A task that runs on its own thread. Its name is the GUI message {@code gui.progress.<key>.label}. A task waits to
 * start while a task with a key it depends on runs. Progress is logged; reporting progress or
 * {@link #checkCancelled()} in a cancelled task throws {@link ProgressThreadStoppedException}.
 */
public abstract class ProgressThread implements Runnable {

	private static final List<ProgressThread> RUNNING = new ArrayList<>();

	private final String key;
	private final String name;
	private final boolean runInForeground;
	private final Set<String> dependencies = new HashSet<>();
	private final ProgressListener progressListener = new ProgressListener() {

		@Override
		public void setTotal(int total) {
			checkCancelled();
			ProgressThread.this.total = total;
		}

		@Override
		public void setCompleted(int completed) {
			checkCancelled();
			ProgressThread.this.completed = completed;
			LogService.getRoot().log(Level.FINE, () -> name + ": " + completed + " of " + total);
		}
	};
	private volatile boolean cancelled;
	private volatile boolean indeterminate;
	private volatile boolean cancelable = true;
	private volatile boolean startDialogShowTimer;
	private volatile long showDialogTimerDelay;
	private volatile int total;
	private volatile int completed;
	private Thread thread;

	public ProgressThread(String key) {
		this(key, false);
	}

	/**
	 * @param key
	 * 		the i18n key of the task
	 * @param runInForeground
	 * 		whether the task is shown in the foreground
	 * @param args
	 * 		arguments of the task's name
	 */
	public ProgressThread(String key, boolean runInForeground, Object... args) {
		this.key = key;
		this.runInForeground = runInForeground;
		this.name = I18N.getGUIMessage("gui.progress." + key + ".label", args);
	}

	/**
	 * Makes this task wait to start while a task with one of the keys runs.
	 */
	public void addDependency(String... keys) {
		dependencies.addAll(Arrays.asList(keys));
	}

	public void setIndeterminate(boolean indeterminate) {
		this.indeterminate = indeterminate;
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
	}

	/**
	 * Sets whether a progress dialog is shown after the delay of {@link #setShowDialogTimerDelay(long)}.
	 */
	public void setStartDialogShowTimer(boolean startDialogShowTimer) {
		this.startDialogShowTimer = startDialogShowTimer;
	}

	public void setShowDialogTimerDelay(long delayMillis) {
		this.showDialogTimerDelay = delayMillis;
	}

	public ProgressListener getProgressListener() {
		return progressListener;
	}

	/**
	 * Cancels the task if it is cancelable; it stops at its next check.
	 */
	public void cancel() {
		if (cancelable) {
			cancelled = true;
		}
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * @throws ProgressThreadStoppedException if the task was cancelled
	 */
	public void checkCancelled() {
		if (cancelled) {
			throw new ProgressThreadStoppedException();
		}
	}

	/**
	 * Starts the task on its own thread.
	 */
	public synchronized void start() {
		if (thread != null) {
			throw new IllegalStateException("Progress thread already started: " + key);
		}
		thread = new Thread(this::execute, name);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Starts the task and waits until it has ended.
	 */
	public void startAndWait() {
		start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void execute() {
		try {
			synchronized (RUNNING) {
				while (RUNNING.stream().anyMatch(other -> dependencies.contains(other.key))) {
					RUNNING.wait();
				}
				RUNNING.add(this);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return;
		}
		LogService.getRoot().log(Level.FINE, () -> "Started task " + name + (runInForeground ? " in the foreground" : "")
				+ (indeterminate ? ", indeterminate" : "")
				+ (startDialogShowTimer ? ", progress shown after " + showDialogTimerDelay + " ms" : ""));
		try {
			checkCancelled();
			run();
		} catch (ProgressThreadStoppedException e) {
			LogService.getRoot().log(Level.FINE, () -> "Cancelled task " + name);
		} catch (RuntimeException e) {
			LogService.getRoot().log(Level.WARNING, "Task " + name + " failed", e);
		} finally {
			synchronized (RUNNING) {
				RUNNING.remove(this);
				RUNNING.notifyAll();
			}
		}
	}
}
