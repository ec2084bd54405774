package com.lanveto.ai.pel.util;

import com.solrevex.tools.LogService;
import com.solrevex.tools.ValidationUtilV2;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Class for static methods around {@link ExternalProcess}.
 *
 */
public enum ExternalProcessTools {
	/**
	 * Has no constants, so this serves only as a non-instantiable holder for static methods.
	 */
	;

	/**
	 * Create a new thread, that runs a conumer on every stream line.
	 *
	 * @param in
	 *            the stream to be read
	 * @param lineConsumer
	 *            the consumer that gets called for every line
	 * @param consumerLatch
	 *            the latch counted down once the stream has been consumed, may be {@code null}
	 * @param identifier
	 *            the identifier for the output
	 */
	public static void startStreamLineConsumer(InputStream in, Consumer<String> lineConsumer,
			CountDownLatch consumerLatch, String identifier) {
		// Each stream gets its own thread so that a full stdout pipe cannot stall the reading of
		// stderr, and the reverse.
		Thread readerThread = new Thread(() -> {
			try {
				// Decodes with the platform default charset.
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				String line = reader.readLine();
				while (line != null) {
					lineConsumer.accept(line);
					line = reader.readLine();
				}
			} catch (Exception e) {
				// Only the identifier is logged, not the exception. Reading stops at the first
				// failure, but the finally block still counts the latch down, so waiters are not
				// left hanging.
				LogService.getRoot().log(Level.WARNING, "Failed to get output for " + identifier);
			} finally {
				if (consumerLatch != null) {
					consumerLatch.countDown();
				}
			}
		});
		readerThread.setName(identifier + "-consumer");
		// A daemon thread, so a reader still blocked on an open stream does not keep the JVM
		// alive.
		readerThread.setDaemon(true);
		readerThread.start();
	}

	/**
	 * Log stream to the root log service at the specified level
	 *
	 * @param prefix
	 * 		e.g. "stdout" or "stderr"
	 * @param level
	 * 		the log level to log the output line
	 * @param output
	 * 		the output emitted
	 */
	public static void logShellOutput(String prefix, Level level, String output) {
		ValidationUtilV2.requireNonEmptyString(prefix, "prefix");
		ValidationUtilV2.requireNonNull(level, "level");
		// Null, empty or whitespace-only output is dropped without logging.
		if (StringUtils.trimToNull(output) == null) {
			return;
		}
		LogService.getRoot().log(level, () -> String.format("%s: %s", prefix, output));
	}

	/**
	 * Recursively determines the list of {@code process} subprocesses
	 *
	 * @param process
	 * 		the process
	 * @return all subprocesses of the process; non-null
	 */
	public static List<ProcessHandle> getSubprocesses(Process process) {
		return getSubprocesses(process.toHandle());
	}

	/**
	 * Recursively determines the list of {@code process} subprocesses
	 *
	 * @param process
	 * 		the external process
	 * @return all subprocesses of the process; non-null
	 */
	public static List<ProcessHandle> getSubprocesses(ExternalProcess process) {
		return getSubprocesses(process.getProcess().toHandle());
	}

	/**
	 * Recursively determines the list of {@code process} subprocesses
	 *
	 * @param process
	 * 		the process handle
	 * @return all subprocesses of the process; non-null
	 */
	public static List<ProcessHandle> getSubprocesses(ProcessHandle process) {
		// children() gives only direct children. The result lists those first, then each child's
		// descendants in turn. It is a snapshot, so processes started afterwards are missed.
		List<ProcessHandle> children = process.children().collect(Collectors.toList());
		List<ProcessHandle> result = new ArrayList<>(children);
		for (ProcessHandle child : children) {
			result.addAll(getSubprocesses(child));
		}
		return result;
	}

}
