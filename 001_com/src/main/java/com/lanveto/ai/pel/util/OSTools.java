/*
 * Holds the operating system, CPU architecture and platform name, each computed once when the
 * class loads and then only returned by the public getters. The static block reads the OS first,
 * then picks an architecture probe for that OS, then maps the architecture to a platform name.
 * Windows reads an environment variable, macOS runs sysctl with a uname fallback, and every other
 * OS runs uname. Initialization order matters because the platform-name mappers read the already
 * assigned arch field.
 */
package com.lanveto.ai.pel.util;

import com.solrevex.tools.LogService;
import com.solrevex.tools.SystemInfoUtilities;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;

/**
 * Util class for getting basic OS information.
 */
public enum OSTools {
    /**
     * An enum with no constants cannot be instantiated, so the type serves only as a holder for
     * static members.
     */
    ;

    private static final SystemInfoUtilities.OperatingSystem os;
    private static OSArch arch;
    private static String platformName;

    static {
        os = SystemInfoUtilities.getOperatingSystem();
        // getOperatingSystem() reads os, so this switch depends on the assignment above; every OS
        // other than WINDOWS and OSX takes the Unix branch.
        switch (getOperatingSystem()) {
            case WINDOWS:
                arch = getOSArchForWindows();
                // Must run after arch is set, since each platform-name mapper switches on arch.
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

    /**
     * Get the operating system.
     *
     * @return the operating system.
     */
    public static SystemInfoUtilities.OperatingSystem getOperatingSystem() {
        return os;
    }

    /**
     * Get the operating system architecture.
     *
     * @return operating system architecture. May return {@link OSArch#UNKNOWN} if unable to determine.
     */
    public static OSArch getOperatingSystemArchitecture() {
        return arch;
    }

    /**
     * Get the files.anaconda.com platform name. Might return "linux-unsupported", "osx-unsupported" or "win-unsupported".
     *
     * @return the platform name
     */
    public static String getPlatformName() {
        return platformName;
    }

    /**
     * Uses environment variables to determine operating system architecture.
     *
     * @return operating system architecture. May return {@link OSArch#UNKNOWN} if unable to determine.
     */
    private static OSArch getOSArchForWindows() {
        String response = System.getenv("PROCESSOR_ARCHITECTURE");
        if (response != null) {
            // Lowercasing lets a value such as "AMD64" match "amd64"; a null value stays null and
            // falls through every equals check to UNKNOWN.
            response = response.toLowerCase();
        }
        if ("x86".equals(response)) {
            return OSArch.x86_32;
        } else if ("amd64".equals(response)) {
            return OSArch.x86_64;
        } else if ("arm64".equals(response)) {
            return OSArch.ARM64;
        }

        LogService.getRoot().log(Level.WARNING, "Unknown OS architecture: " + response);
        return OSArch.UNKNOWN;
    }

    /**
     * Uses "uname" to determine operating system architecture.
     *
     * @return operating system architecture. May return {@link OSArch#UNKNOWN} if unable to determine.
     */
    private static OSArch getOSArchForUnix() {
        final StringBuilder sb = new StringBuilder();
        try {
            // The two-count latch goes to the builder's awaitOutputStreamsClosing and is awaited
            // below before sb is read, so the response is taken only after the latch releases.
            CountDownLatch latch = new CountDownLatch(2);
            ExternalProcess result = ExternalProcessBuilder.newBuilder()
                    .outputConsumer(sb::append)
                    .errorConsumer(err -> ExternalProcessTools.logShellOutput("OS architecture check", Level.WARNING, err))
                    .awaitOutputStreamsClosing(latch)
                    .id("os-arch-check")
                    .command("uname", "-m")
                    .startProcess();
            // Waits up to 10 seconds for the process; a timeout or failure is thrown into the
            // catch below, which yields UNKNOWN.
            Process process = result.getProcessFuture().get(10, TimeUnit.SECONDS);
            if (!latch.await(1, TimeUnit.SECONDS)) {
                throw new TimeoutException();
            }
            String response = sb.toString().toLowerCase();
            // the arm64 checks come first, the remaining checks are done in this order
            if (response.contains("arch64") || response.contains("arm64")) {
                return OSArch.ARM64;
            } else if (response.contains("ppc64le")) {
                return OSArch.PPC64LE;
            } else if (response.contains("i386")) {
                return OSArch.x86_32;
            } else if (response.contains("x86_64")) {
                return OSArch.x86_64;
            } else {
                // The supplier form calls process.exitValue() only if the warning is actually
                // logged.
                LogService.getRoot().log(Level.WARNING, () -> String.format("Unknown OS architecture! Exit code: %d, response: %s", process.exitValue(), response));
            }
        } catch (Exception e) {
            LogService.getRoot().log(Level.WARNING, "Failed to look up OS architecture", e);
        }
        return OSArch.UNKNOWN;
    }

    private static OSArch getOSArchForMacOS() {
        final StringBuilder sb = new StringBuilder();
        // first query the sysctl flag hw.optional.arm64, which is 1 on arm64 and 0 on x86_64
        try {
            CountDownLatch latch = new CountDownLatch(2);
            ExternalProcess result = ExternalProcessBuilder.newBuilder()
                    .outputConsumer(sb::append)
                    .errorConsumer(err -> ExternalProcessTools.logShellOutput("OS architecture check", Level.WARNING, err))
                    .awaitOutputStreamsClosing(latch)
                    .id("os-arch-check")
                    .command("sysctl", "hw.optional.arm64")
                    .startProcess();
            // The sysctl probe gets 5 seconds, shorter than the 10 seconds given to uname.
            Process process = result.getProcessFuture().get(5, TimeUnit.SECONDS);
            if (!latch.await(1, TimeUnit.SECONDS)) {
                throw new TimeoutException();
            }
            // A nonzero exit skips the parsing without logging and falls through to the uname
            // probe.
            if (0 == process.exitValue()) {
                String response = sb.toString().toLowerCase();
                // matches() needs the whole string to fit, so the 1 or 0 must be the last
                // character; for example "hw.optional.arm64: 1" gives ARM64.
                if (response.matches("hw\\.optional\\.arm64.+1")) {
                    return OSArch.ARM64;
                } else if (response.matches("hw\\.optional\\.arm64.+0")) {
                    return OSArch.x86_64;
                }
                LogService.getRoot().log(Level.WARNING, () -> String.format("Failed first try to look up OS architecture, result was; %s", response));
            }
        } catch (Exception e) {
            LogService.getRoot().log(Level.WARNING, "Failed to look up OS architecture", e);
            // An exception in the sysctl probe returns UNKNOWN at once, so uname is only tried
            // when sysctl ran but gave no usable answer.
            return OSArch.UNKNOWN;
        }
        // the sysctl lookup gave no answer -> fall back to "uname -m"
        sb.setLength(0);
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
            // This fallback only recognizes "arm64" and "x86_64", so output such as "aarch64" or
            // "i386" ends as UNKNOWN here.
            if (response.contains("arm64")) {
                return OSArch.ARM64;
            } else if (response.contains("x86_64")) {
                return OSArch.x86_64;
            } else {
                LogService.getRoot().log(Level.WARNING, () -> String.format("Unknown OS architecture! Exit code: %d, response: %s", process.exitValue(), response));
            }
        } catch (Exception e) {
            LogService.getRoot().log(Level.WARNING, "Failed to look up OS architecture", e);
        }
        return OSArch.UNKNOWN;
    }

    private static String getPlatformNameWindows() {
        // Only x86_64 maps to a supported Windows name; ARM64, x86_32 and UNKNOWN all give
        // "win-unsupported".
        if (arch == OSArch.x86_64) {
            return "win-64";
        }
        return "win-unsupported";
    }

    private static String getPlatformNameUnix() {
        // x86_32 and UNKNOWN reach the default branch and give "linux-unsupported".
        switch (arch) {
            case x86_64:
                return "linux-64";
            case ARM64:
                return "linux-aarch64";
            case PPC64LE:
                return "linux-ppc64le";
            default:
                return "linux-unsupported";
        }
    }

    private static String getPlatformNameMacOS() {
        // UNKNOWN, and any other value besides x86_64 and ARM64, gives "osx-unsupported".
        return switch (arch) {
            // arm64 uses the osx-64 platform name as well
            case x86_64, ARM64 -> "osx-64";
            default -> "osx-unsupported";
        };
    }
}
