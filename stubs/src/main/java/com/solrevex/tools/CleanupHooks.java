/* Stand-in for the data science studio's API: clean-up work run at JVM shutdown. */
package com.solrevex.tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs registered clean-up hooks at JVM shutdown, after the {@link ShutdownHooks}.
 */
public final class CleanupHooks {

	private static final List<Runnable> HOOKS = new ArrayList<>();

	private CleanupHooks() {
	}

	/**
	 * Registers a clean-up hook to run at JVM shutdown.
	 */
	public static void addCleanupHook(Runnable hook) {
		ValidationUtilV2.requireNonNull(hook, "hook");
		synchronized (HOOKS) {
			HOOKS.add(hook);
		}
		ShutdownHooks.install();
	}

	static void runAll() {
		List<Runnable> hooks;
		synchronized (HOOKS) {
			hooks = new ArrayList<>(HOOKS);
			HOOKS.clear();
		}
		ShutdownHooks.run(hooks);
	}
}
