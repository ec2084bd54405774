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

import org.apache.commons.lang3.StringUtils;

/**
 * Utilities for dealing with processes.
 */
public enum ExternalProcessTools {
    /**
     * An enum with no constants cannot be instantiated; it only holds static helpers.
     */
    ;

    /**
     * Starts a daemon thread to consume an input stream. Can provide a latch that will be counted down
     * after consuming all input, to let a caller know when the stream closing is complete.
     *
     * @param in               the input stream
     * @param lineConsumer     consumes a stream string message as it's produced
     * @param consumerLatch    latch that must be counted-down to signal that we have consumed the entire output stream
     * @param identifier       used to identify the input stream consumer
     */
    public static void startStreamLineConsumer(InputStream in, Consumer<String> lineConsumer, CountDownLatch consumerLatch, String identifier) {
        // The loop ends only when the stream reaches end of input or a read fails.
        Thread readerThread = new Thread(() -> {
            try {
                // Without an explicit charset, InputStreamReader decodes with the platform
                // default.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                String line = reader.readLine();
                while (line != null) {
                    lineConsumer.accept(line);
                    line = reader.readLine();
                }
            } catch (Exception e) {
                // A read error ends consumption and is logged without the exception. Lines already
                // passed to the consumer are unaffected.
                LogService.getRoot().log(Level.WARNING, "Failed to get output for " + identifier);
            } finally {
                // The countdown is in finally, so a waiting caller is released after both a normal
                // end and an error. A null latch means no signal is sent.
                if(consumerLatch != null) {
                    consumerLatch.countDown();
                }
            }
        });
        readerThread.setName(identifier + "-consumer");
        // As a daemon, a stream that never closes cannot keep the JVM alive.
        readerThread.setDaemon(true);
        readerThread.start();
    }

    /**
     * Helper method to display shell outputs.
     *
     * @param prefix the message prefix
     * @param level  the log level
     * @param output the shell output
     */
    public static void logShellOutput(String prefix, Level level, String output) {
        ValidationUtilV2.requireNonEmptyString(prefix, "prefix");
        ValidationUtilV2.requireNonNull(level, "level");
        // Null, empty or whitespace-only output is not logged. prefix and level are still
        // validated first.
        if (StringUtils.trimToNull(output) == null) {
            return;
        }
        // The supplier defers formatting until the level is actually enabled.
        LogService.getRoot().log(level, () -> String.format("%s: %s", prefix, output));
    }

    /**
     * Retrieves any process handles for any transitive subprocess of the provided {@link Process}.
     * For example, if this provided {@link Process} is a python process that spawns multiple subprocesses themselves,
     * this method will return the {@link ProcessHandle}s of all found transitive subprocesses of the python process.
     *
     * @param process the process to search
     * @return a list of found {@link ProcessHandle}s
     */
    public static List<ProcessHandle> getSubprocesses(Process process) {
        return getSubprocesses(process.toHandle());
    }

    /**
     * Retrieves any process handles for any transitive subprocess of the provided {@link ExternalProcess}.
     * For example, if this provided {@link ExternalProcess} is a python process that spawns multiple subprocesses themselves,
     * this method will return the {@link ProcessHandle}s of all found transitive subprocesses of the python process.
     *
     * @param process the process to search
     * @return a list of found {@link ProcessHandle}s
     */
    public static List<ProcessHandle> getSubprocesses(ExternalProcess process) {
        return getSubprocesses(process.getProcess().toHandle());
    }

    /**
     * Retrieves any process handles for any transitive subprocess of the provided {@link ProcessHandle}.
     * For example, if this provided {@link ProcessHandle} is of a python process that spawns multiple subprocesses themselves,
     * this method will return the {@link ProcessHandle}s of all found transitive subprocesses of the python process.
     *
     * @param process the process to search
     * @return a list of found {@link ProcessHandle}s
     */
    public static List<ProcessHandle> getSubprocesses(ProcessHandle process) {
        // children() lists only direct children; recursion adds deeper descendants. The result
        // holds all direct children first, then each child's descendants in turn. It is a
        // snapshot, so processes that start or exit meanwhile may be missing or stale.
        List<ProcessHandle> children = process.children().toList();
        List<ProcessHandle> result = new ArrayList<>(children);
        for (ProcessHandle child : children) {
            result.addAll(getSubprocesses(child));
        }
        return result;
    }

}
