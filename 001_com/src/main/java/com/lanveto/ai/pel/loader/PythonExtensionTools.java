/*
 * Bridges extensions and the operator service. It resolves the directory in which extensions are
 * looked up, and it registers or unregisters each operator description of an extension.
 */
package com.lanveto.ai.pel.loader;

import com.lanveto.ai.pel.util.FileTools;
import com.solrevex.operator.OperatorCreationException;
import com.solrevex.settings.Settings;
import com.solrevex.tools.LogService;
import com.solrevex.tools.OperatorService;
import com.solrevex.tools.ValidationUtilV2;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class dealing with {@link PythonExtension}s and {@link PythonOperatorDescription}s.
 *
 */
public enum PythonExtensionTools {
    ;

    /**
     * Looks in the settings entry, then the system property, then the environment variable, with a
     * blank value falling through to the next. The first non-blank value must name an existing
     * directory, or an IllegalArgumentException is thrown instead of falling back. Only when all
     * three are blank does FileTools supply the default.
     */
    public static Path getExtensionLookupDirectory() {
        Path lookupDir = null;
        // first lookup in SolreVex settings
        String pyExtLocationString = Settings.getSetting("altair-library", "pysdk.pel.extLoc");
        // fallback system property
        if (StringUtils.trimToNull(pyExtLocationString) == null) {
            pyExtLocationString = System.getProperty("pysdk.pel.extLoc");
        }
        // fallback environment variable
        if (StringUtils.trimToNull(pyExtLocationString) == null) {
            pyExtLocationString = System.getenv("PYSDK_PEL_EXT_LOC");
        }
        if (StringUtils.trimToNull(pyExtLocationString) != null) {
            try {
                lookupDir = Paths.get(pyExtLocationString);
                if (!Files.isDirectory(lookupDir)) {
                    throw new IllegalArgumentException(String.format(
                            "Failed to use setting/property/env-var with value '%s' to set the Python extension lookup directory, path is not a directory",
                            pyExtLocationString));
                }
            } catch (InvalidPathException e) {
                // An unparsable path string is reported with the same exception as a path that is
                // not a directory.
                throw new IllegalArgumentException(String.format(
                        "Failed to use setting/property/env-var with value '%s' to set the Python extension lookup directory, path is not a directory",
                        pyExtLocationString));
            }
        }
        if (lookupDir == null) {
            lookupDir = FileTools.getPythonExtensionLookupDirectory();
        }
        return lookupDir;
    }

    static void registerExtension(PythonExtension pyExt) {
        ValidationUtilV2.requireNonNull(pyExt, "pyExt");
        // An extension without operators is still accepted, with only a warning.
        if (pyExt.getPythonOperatorDescriptions().isEmpty()) {
            LogService.getRoot()
                    .log(Level.WARNING,
                            () -> String.format("Python extension %s from %s contains no operators!",
                                    pyExt.getName(),
                                    pyExt.getSource().getFileName()));
        } else {
            for (PythonOperatorDescription pyOpDesc : pyExt.getPythonOperatorDescriptions()) {
                try {
                    // A failure is logged per operator and the loop moves on, so the extension's
                    // other operators stay registered.
                    OperatorService.registerOperator(pyOpDesc, null);
                } catch (OperatorCreationException e) {
                    LogService.getRoot().log(Level.SEVERE, e,
                            () -> String.format("Failed to register operator %s for Python extension %s",
                                    pyOpDesc.getKey(),
                                    pyExt.getName()));
                }
            }
        }
    }

    static void unregisterExtension(PythonExtension pyExt) {
        ValidationUtilV2.requireNonNull(pyExt, "pyExt");
        // Every description is handed to the operator service, whether or not its registration
        // succeeded; the registry uses this both for removal and for parking extensions with
        // missing dependencies.
        pyExt.getPythonOperatorDescriptions().forEach(OperatorService::unregisterOperator);
    }

}
