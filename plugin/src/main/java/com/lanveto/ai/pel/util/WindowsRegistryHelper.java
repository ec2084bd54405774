package com.lanveto.ai.pel.util;

import com.solrevex.tools.LogService;
import com.solrevex.tools.SystemInfoUtilities;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.util.Objects;
import java.util.logging.Level;

/**
 * Helper class for reading and writing to the Windows registry.
 */
public class WindowsRegistryHelper {

    /** The registry path of the command processor settings. */
    public static final String MINIFORGE_INIT_CONFIG_PATH = "Software\\Microsoft\\Command Processor";

    /** The name of the registry value for the AutoRun settings. */
    public static final String MINIFORGE_INIT_CONFIG_KEY = "AutoRun";


    /**
     * Creates a new instance.
     *
     * @throws IllegalStateException if not running on Windows
     */
    public WindowsRegistryHelper() {
        // The guard keeps the registry calls below from being reached on other systems.
        if (OSTools.getOperatingSystem() != SystemInfoUtilities.OperatingSystem.WINDOWS) {
            throw new IllegalStateException("WindowsRegistryHelper can only be used on Windows!");
        }
    }

    /**
     * Reads the registry value for the given path and key.
     *
     * @param path
     *         the path in the registry
     * @param key
     *         the key of the registry entry
     * @return the read registry value, can be {@code null}
     */
    public String readValue(String path, String key) {
        try {
            // A missing key path yields null instead of an exception.
            if (!Advapi32Util.registryKeyExists(WinReg.HKEY_CURRENT_USER, path)) {
                return null;
            }
            // Objects.toString turns a null value into the string "null", not into null.
            return Objects.toString(Advapi32Util.registryGetValue(WinReg.HKEY_CURRENT_USER, path, key));
        } catch (Throwable t) {
            LogService.getRoot().log(Level.WARNING, "Failed to access the Windows registry.", t);
            // return null on any exception
            return null;
        }
    }

    /**
     * Sets the value of the given path and key in the registry.
     *
     * @param path
     *         the path in the registry
     * @param key
     *         the key of the registry entry
     * @param value
     *         the new value
     */
    public void setValue(String path, String key, String value) {
        // Unlike readValue, failures are not caught here and propagate to the caller. Both methods
        // act only on HKEY_CURRENT_USER.
        Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, path, key, value);
    }
}
