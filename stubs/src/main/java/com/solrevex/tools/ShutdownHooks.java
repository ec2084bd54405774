/* Stand-in for the data science studio's API: hooks run when the JVM shuts down. */
package com.solrevex.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Runs registered hooks, in order of registration, in one JVM shutdown hook; the {@link CleanupHooks} run after them.
 */
public final class ShutdownHooks {

	private static final List<Runnable> HOOKS = new ArrayList<>();
	private static boolean installed;

	private ShutdownHooks() {
	}

	/**
	 * Registers a hook to run at JVM shutdown.
	 */
	public static void addShutdownHook(Runnable hook) {
		ValidationUtilV2.requireNonNull(hook, "hook");
		synchronized (HOOKS) {
			HOOKS.add(hook);
			install();
		}
	}

	/**
	 * Installs the JVM shutdown hook once.
	 */
	static void install() {
		synchronized (HOOKS) {
			if (!installed) {
				Runtime.getRuntime().addShutdownHook(new Thread(ShutdownHooks::runAll, "solrevex-shutdown"));
				installed = true;
			}
		}
	}

	private static void runAll() {
		List<Runnable> hooks;
		synchronized (HOOKS) {
			hooks = new ArrayList<>(HOOKS);
			HOOKS.clear();
		}
		run(hooks);
		CleanupHooks.runAll();
	}

	static void run(List<Runnable> hooks) {
		for (Runnable hook : hooks) {
			try {
				hook.run();
			} catch (Throwable t) {
				LogService.getRoot().log(Level.WARNING, "Shutdown hook failed", t);
			}
		}
	}
}
