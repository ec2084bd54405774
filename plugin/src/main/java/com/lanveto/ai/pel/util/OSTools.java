/*
 * Determines the operating system, CPU architecture and a platform name once, in the static
 * initializer, and serves them through static getters. Windows reads the architecture from
 * PROCESSOR_ARCHITECTURE, macOS tries sysctl and then uname -m, and every other system runs uname
 * -m. Each command runs through ExternalProcessBuilder, with its output appended to a
 * StringBuilder. A failed or unrecognised lookup logs a warning and yields OSArch.UNKNOWN instead
 * of throwing.
 */
package com.lanveto.ai.pel.util;

import com.solrevex.tools.LogService;
import com.solrevex.tools.SystemInfoUtilities;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

/**
 * Class for os-related checks
 */
public enum OSTools {
    ;
    private static final SystemInfoUtilities.OperatingSystem os;
    private static OSArch arch;
    private static String platformName;

    static {
        // os must be assigned before the switch, which reads it through getOperatingSystem().
        os = SystemInfoUtilities.getOperatingSystem();
        switch(getOperatingSystem()) {
            case WINDOWS:
                // Each branch sets arch before platformName because the platform-name methods read
                // the arch field. With arch still null, the Unix switch would throw
                // NullPointerException during class initialization.
                arch = getOSArchForWindows();
                platformName = getPlatformNameWindows();
                break;
            case OSX:
                arch = getOSArchForMacOS();
                platformName = getPlatformNameMacOS();
                break;

            default:
                arch = getOSArchForUnix();
                platformName = getPlatformNameUnix();

        }
    }

    // Block for windows
    private static OSArch getOSArchForWindows() {
        String response = System.getenv("PROCESSOR_ARCHITECTURE");
        if(response != null) {
            response = response.toLowerCase();
        }
        // The value is compared in lowercase, so "AMD64" matches. An unset variable leaves
        // response null, which matches no branch, is logged as "null" and returns UNKNOWN.
        if("x86".equals(response)) {
            return OSArch.x86_32;
        } else if("amd64".equals(response)) {
            return OSArch.x86_64;
        } else if("arm64".equals(response)) {
            return OSArch.ARM64;
        } else {
            LogService.getRoot().log(Level.WARNING, "Unknown OS architecture: " + response);
            return OSArch.UNKNOWN;
        }
    }

    private static String getPlatformNameWindows() {
        // Only x86_64 gets a named platform; 32-bit, ARM64 and unknown Windows all map to
        // win-unsupported.
        if(arch == OSArch.x86_64) {
            return "win-64";
        } else {
            return "win-unsupported";
        }
    }

    /**
     * Returns the operating system this code is running on.
     *
     * @return the operating system
     */
    public static SystemInfoUtilities.OperatingSystem getOperatingSystem() {
        return os;
    }

    /**
     * Returns the operating system architecture this code is running on.
     *
     * @return the operating system architecture
     */
    public static OSArch getOperatingSystemArchitecture() {
        return arch;
    }

    /**
     * Returns the platform this code is running on.
     *
     * @return the platform
     */
    public static String getPlatformName() { return platformName; }

    /**
     * Block for unix (incl. Linux)
     *
     * @return the os architecture for unix
     */
    private static OSArch getOSArchForUnix() {
        StringBuilder sb = new StringBuilder();
        try {
            // The latch starts at two and goes to awaitOutputStreamsClosing. Waiting on it after
            // the process ends keeps sb from being read before collection completes.
            CountDownLatch latch = new CountDownLatch(2);
            ExternalProcess result = ExternalProcessBuilder.newBuilder()
                                                           .outputConsumer(sb::append)
                                                           .errorConsumer(err -> ExternalProcessTools.logShellOutput("OS architecture check", Level.WARNING, err))
                                                           .awaitOutputStreamsClosing(latch)
                                                           .id("os-arch-check")
                                                           .command("uname", "-m")
                                                           .startProcess();
            // Waits at most 10 seconds; a timeout or failure lands in the catch and returns
            // UNKNOWN.
            Process process = result.getProcessFuture().get(10, TimeUnit.SECONDS);
            if (!latch.await(1, TimeUnit.SECONDS)) {
                throw new TimeoutException();
            }
            String response = sb.toString().toLowerCase();
            // Substring checks run in this order on the lowercased text: "aarch64" contains
            // "arch64" and gives ARM64, "x86_64" gives x86_64, and "i686" matches nothing and
            // falls through to UNKNOWN.
            if (response.contains("arch64") || response.contains("arm64")) {
                return OSArch.ARM64;
            }
            if (response.contains("ppc64le")) {
                return OSArch.PPC64LE;
            }
            if (response.contains("i386")) {
                return OSArch.x86_32;
            }
            if (response.contains("x86_64")) {
                return OSArch.x86_64;
            }
            // The exit code is logged so a failing command can be told apart from unexpected
            // output.
            LogService.getRoot().log(Level.WARNING, () -> String.format("Unknown OS architecture! Exit code: %d, response: %s", process.exitValue(), response));
            return OSArch.UNKNOWN;
        } catch (Exception e) {
            LogService.getRoot().log(Level.WARNING, "Failed to look up OS architecture", e);
            return OSArch.UNKNOWN;
        }
    }

    private static String getPlatformNameUnix() {
        // Anything not listed, including x86_32 and UNKNOWN, maps to linux-unsupported.
        return switch (arch) {
            case x86_64 -> "linux-64";
            case ARM64 -> "linux-aarch64";
            case PPC64LE -> "linux-ppc64le";
            default -> "linux-unsupported";
        };
    }

    /**
     * looks up os architecture for macos
     *
     * @return os-arch for macos
     */
    private static OSArch getOSArchForMacOS() {
        // try sysctl
        StringBuilder sb = new StringBuilder();
        // Output is read only on exit code zero. A nonzero code, or output matching neither
        // pattern, falls through to the uname fallback below. An exception here returns UNKNOWN at
        // once without trying uname.
        try {
            CountDownLatch latch = new CountDownLatch(2);
            ExternalProcess result = ExternalProcessBuilder.newBuilder()
                                                           .outputConsumer(sb::append)
                                                           .errorConsumer(err -> ExternalProcessTools.logShellOutput("OS architecture check", Level.WARNING, err))
                                                           .awaitOutputStreamsClosing(latch)
                                                           .id("os-arch-check")
                                                           .command("sysctl", "hw.optional.arm64")
                                                           .startProcess();
            Process process = result.getProcessFuture().get(5, TimeUnit.SECONDS);
            if (!latch.await(1, TimeUnit.SECONDS)) {
                throw new TimeoutException();
            }

            if (process.exitValue() == 0) {
                String response = sb.toString().toLowerCase();
                // matches() requires the whole collected text to fit: "hw.optional.arm64: 1" gives
                // ARM64 and "hw.optional.arm64: 0" gives x86_64.
                if (response.matches("hw\\.optional\\.arm64.+1")) {
                    return OSArch.ARM64;
                } else if (response.matches("hw\\.optional\\.arm64.+0")) {
                    return OSArch.x86_64;
                } else {
                    LogService.getRoot().log(Level.WARNING, () -> String.format("Failed first try to look up OS architecture, result was; %s", response));
                }
            }


        } catch (Exception e) {
            LogService.getRoot().log(Level.WARNING, "Failed to look up OS architecture", e);
            return OSArch.UNKNOWN;
        }

        // sysctl gave no usable answer; fall back to uname -m
        sb.setLength(0);
        // sb was cleared above, so sysctl output cannot leak into the uname result.
        try {
            CountDownLatch latch = new CountDownLatch(2);
            ExternalProcess result = ExternalProcessBuilder.newBuilder()
                                                           .outputConsumer(sb::append)
                                                           .errorConsumer(err -> ExternalProcessTools.logShellOutput("OS architecture check", Level.WARNING, err))
                                                           .awaitOutputStreamsClosing(latch)
                                                           .id("os-arch-check")
                                                           .command("uname", "-m")
                                                           .startProcess();
            Process process = result.getProcessFuture().get(10, TimeUnit.SECONDS);
            if (!latch.await(1, TimeUnit.SECONDS)) {
                throw new TimeoutException();
            }
            String response = sb.toString().toLowerCase();
            // Only "arm64" and "x86_64" are recognised here, unlike the Unix check, which also
            // accepts "arch64", "ppc64le" and "i386".
            if (response.contains("arm64")) {
                return OSArch.ARM64;
            }
            if (response.contains("x86_64")) {
                return OSArch.x86_64;
            }
            LogService.getRoot().log(Level.WARNING, () -> String.format("Unknown OS architecture! Exit code: %d, response: %s", process.exitValue(), response));
            return OSArch.UNKNOWN;
        } catch (Exception e) {
            LogService.getRoot().log(Level.WARNING, "Failed to look up OS architecture", e);
            return OSArch.UNKNOWN;
        }

    }

    private static String getPlatformNameMacOS() {
        // Any architecture other than x86_64 and ARM64, including UNKNOWN, maps to
        // osx-unsupported.
        return switch(arch) {
            case x86_64 -> "osx-64";
            case ARM64-> "osx-64";
            default -> "osx-unsupported";
        };
    }
}
