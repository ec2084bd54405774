package com.lanveto.ai.pel.util;

import com.solrevex.tools.LogService;
import com.solrevex.tools.SystemInfoUtilities;
import com.solrevex.tools.ValidationUtilV2;

import java.io.IOException;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;

/**
 * Builder for {@link ExternalProcess}.
 *
 */
public final class ExternalProcessBuilder {

	private final Map<String, String> env = new HashMap<>();

	private String[] command = new String[]{};

	private Path workingDir = null;

	private Path targetFileForOutput = null;

	private Consumer<String> outputConsumer = null;

	private Consumer<String> errorConsumer = null;

	private CountDownLatch consumerLatch = null;

	/**
	 * Random per builder; it prefixes the reader thread names, which get "-output" and "-error"
	 * appended and then "-consumer".
	 */
	private String id = String.format("external-process-%s", UUID.randomUUID());

	private ExternalProcessBuilder() {
	}

	/**
	 * Commands to use for the external process
	 *
	 * @param command
	 * 		the process command (parameters as strings)
	 * @return the builder
	 */
	public ExternalProcessBuilder command(String... command) {
		ValidationUtilV2.requireNonNull(command, "command");
		if (command.length == 0) {
			throw new IllegalArgumentException("command is empty");
		}
		// The array is stored as passed, so changing it afterwards changes the command that
		// startProcess runs.
		this.command = command;
		return this;
	}

	/**
	 * Working directory for the external process
	 *
	 * @param workingDir
	 * 		the working directory
	 * @return the builder
	 */
	public ExternalProcessBuilder workingDir(Path workingDir) {
		this.workingDir = workingDir;
		return this;
	}

	/**
	 * Redirect the normal command output to a file
	 *
	 * @param targetFileForOutput
	 * 		the target file to write output stream to
	 * @return the builder
	 */
	public ExternalProcessBuilder redirectOutputToFile(Path targetFileForOutput) {
		this.targetFileForOutput = targetFileForOutput;
		return this;
	}

	/**
	 * The output consumer, separate thread that will be called for every line of output
	 *
	 * @param outputConsumer
	 * 		the consumer taking every emitted output line.
	 * @return the builder
	 */
	public ExternalProcessBuilder outputConsumer(Consumer<String> outputConsumer) {
		this.outputConsumer = outputConsumer;
		return this;
	}

	/**
	 * The error consumer, separate thread that will be called for every line of error output
	 *
	 * @param errorConsumer
	 * 		the consumer taking every emitted error line.
	 * @return the builder
	 */
	public ExternalProcessBuilder errorConsumer(Consumer<String> errorConsumer) {
		this.errorConsumer = errorConsumer;
		return this;
	}

	/**
	 * The latch that is counted down once for every consumed stream (output and error) when it has been read
	 * completely.
	 *
	 * @param consumerLatch
	 * 		the latch counted down when a stream consumer finishes
	 * @return the builder
	 */
	public ExternalProcessBuilder awaitOutputStreamsClosing(CountDownLatch consumerLatch) {
		this.consumerLatch = consumerLatch;
		return this;
	}

	/**
	 * Identifier that will be used for the external process
	 *
	 * @param id
	 * 		the external process identifier
	 * @return the builder
	 */
	public ExternalProcessBuilder id(String id) {
		this.id = id;
		return this;
	}

	/**
	 * Environment key/value parameters that will be added to the external process.
	 * If environment variable is used for the command (e.g. PATH), it does not need to be added here.
	 *
	 * @param key
	 * 		non-null non-empty key
	 * @param value
	 * 		the value for the provided key
	 * @return the builder
	 */
	public ExternalProcessBuilder addEnv(String key, String value) {
		env.put(ValidationUtilV2.requireNonEmptyString(key), value);
		return this;
	}

	/**
	 * Like {@link #addEnv(String, String)}, but only if not running on the given operating system. The value is
	 * only computed then.
	 *
	 * @param key
	 * 		non-null non-empty key
	 * @param value
	 * 		supplies the value for the provided key
	 * @param operatingSystem
	 * 		the operating system on which the variable is not added
	 * @return the builder
	 */
	public ExternalProcessBuilder addEnvUnlessOperatingSystem(String key, Supplier<String> value,
															  SystemInfoUtilities.OperatingSystem operatingSystem) {
		if (OSTools.getOperatingSystem() != operatingSystem) {
			addEnv(key, value.get());
		}
		return this;
	}

	/**
	 * Starts the specified external process
	 *
	 * @return the process
	 * @throws IOException
	 * 		in case of an I/O issue during startup
	 */
	public ExternalProcess startProcess() throws IOException {
		// Guards against a builder whose command() was never called, since the field starts as an
		// empty array.
		if (command.length == 0) {
			throw new IllegalStateException("No command specified!");
		}

		ProcessBuilder processBuilder = new ProcessBuilder().command(command);
		if (!env.isEmpty()) {
			// Entries are added on top of the inherited environment, and a key given here
			// overrides the inherited value.
			processBuilder.environment().putAll(env);
		}
		if (workingDir != null) {
			processBuilder.directory(workingDir.toFile());
		}
		if (targetFileForOutput != null) {
			// With a target file, stdout is not piped. No output reader is started below,
			// outputConsumer is never called, and the latch is counted down only once (for
			// stderr), so a latch meant for both streams must then start at 1.
			processBuilder.redirectOutput(targetFileForOutput.toFile());
		}

		try {
			return AccessController.doPrivileged((PrivilegedExceptionAction<ExternalProcess>) () -> {
				var process = processBuilder.start();

				// output consumer
				if (targetFileForOutput == null) {
					// Wraps a possibly null outputConsumer so stdout is still drained. An unread
					// pipe can block the child once its buffer fills.
					Consumer<String> combinedOutputConsumer = s -> {
						if (outputConsumer != null) {
							outputConsumer.accept(s);
						}
					};
					ExternalProcessTools.startStreamLineConsumer(process.getInputStream(),
							combinedOutputConsumer, consumerLatch, id + "-output");
				}

				// error consumer
				ExternalProcessTools.startStreamLineConsumer(process.getErrorStream(),
						errorConsumer != null ? errorConsumer : ignore -> {
						}, consumerLatch, id + "-error");

				// kill switch
				Runnable killSwitch = () -> {
					// Descendants are collected and killed before the process itself. Once the
					// parent is gone, its children may no longer be reachable through children().
					ExternalProcessTools.getSubprocesses(process).forEach(ProcessHandle::destroyForcibly);
					process.destroyForcibly();
				};
				return new ExternalProcess(process, killSwitch);
			});
		} catch (PrivilegedActionException e) {
			// The cause is the checked exception thrown inside the action, for example from
			// start(). It is logged and rethrown as an IOException; runtime exceptions are not
			// wrapped and pass through unchanged.
			LogService.getRoot().log(Level.WARNING, e.getCause(), () -> String.format("Failed to run command %s, message: %s",
					Arrays.toString(command), e.getCause().getMessage()));
			throw new IOException(e.getCause());
		}
	}

	/**
	 * @return a new builder instance
	 */
	public static ExternalProcessBuilder newBuilder() {
		return new ExternalProcessBuilder();
	}
}
