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
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.apache.commons.lang3.StringUtils;

/**
 * Private utilities for handling extensions
 */
public enum PythonExtensionTools {
	/**
	 * Has no constants; this only holds static helpers.
	 */
	;

	/**
	 * Detects directories to use for looking up Python Extensions. If {@link Settings} contains the key {@code pysdk.pel.extLoc},
	 * it is being used as path. If not, the next place to look is {@link System#getProperty(String)}
	 * for the same key. Lastly, {@link System#getenv(String)} is used to get a {@code PYSDK_PEL_EXT_LOC} as path. If none of these
	 * variables are set, the default Python Extension lookup path will be used.
	 *
	 * @return a {@link List} of {@link Path} corresponding to the extension lookup directories
	 */
	public static List<Path> getExtensionLookupDirectories() {
		final List<Path> lookupDirs = new ArrayList<>();
		// Precedence is the setting, then the system property, then the environment variable. A
		// blank or whitespace-only value counts as unset and falls through to the next source.
		String pyExtLocationString = Settings.getSetting("altair-library", "pysdk.pel.extLoc");

		if (StringUtils.trimToNull(pyExtLocationString) == null) {
			pyExtLocationString = System.getProperty("pysdk.pel.extLoc");
		}
		if (StringUtils.trimToNull(pyExtLocationString) == null) {
			pyExtLocationString = System.getenv("PYSDK_PEL_EXT_LOC");
		}
		if (StringUtils.trimToNull(pyExtLocationString) != null) {

			// Several directories are separated by ';' on every platform, for example "dirA;dirB".
			// Entries that are invalid or not directories are logged and skipped.
			for (final String location : pyExtLocationString.split(";")) {
				if (location.isEmpty()) {
					continue;
				}
				try {
					final Path lookupDir = Paths.get(location);
					if (!Files.isDirectory(lookupDir)) {
						LogService.getRoot().log(Level.WARNING, String.format("Failed to use directory from setting/property/env-var " +
								"with value '%s' to set a Python extension lookup directory, path is not a directory", location));
					} else {
						lookupDirs.add(lookupDir);
					}
				} catch (InvalidPathException e) {
					LogService.getRoot().log(Level.WARNING, String.format("Failed to use directory from setting/property/env-var " +
							"with value '%s' to set a Python extension lookup directory, path is not a directory", location));
				}
			}
			if (lookupDirs.isEmpty()) {
				LogService.getRoot().log(Level.WARNING, String.format("Failed to use directories from setting/property/env-var " +
								"with value '%s' to set a Python extension lookup directory, not a single valid path found"
						, pyExtLocationString));
			}
		}

		// The default directory is used only when no configured entry is a valid directory. A
		// single valid entry replaces the default completely.
		if (lookupDirs.isEmpty()) {
			lookupDirs.add(FileTools.getPythonExtensionLookupDirectory());
		}
		return lookupDirs;
	}

	/*
	This method registers the operator with the operator service
	 */
	static void registerExtension(final PythonExtension pyExt) {
		ValidationUtilV2.requireNonNull(pyExt, "pyExt");

		// An extension without operators is not rejected; the registry still stores it.
		if (pyExt.getPythonOperatorDescriptions().isEmpty()) {
			// just log it, no failure
			LogService.getRoot().log(Level.WARNING, () -> String.format("Python extension %s from %s contains no operators!",
					pyExt.getName(), pyExt.getSource().getFileName()));
			return;
		}

		for (final PythonOperatorDescription pyOpDesc : pyExt.getPythonOperatorDescriptions()) {
			try {
				// A failing operator is logged and skipped. The remaining operators are still
				// registered and no exception escapes.
				OperatorService.registerOperator(pyOpDesc, null);
			} catch (OperatorCreationException e) {
				LogService.getRoot().log(Level.SEVERE, e, () -> String.format("Failed to register operator %s for Python extension %s",
						pyOpDesc.getKey(), pyExt.getName()));
			}
		}
	}

	/*
	 This method undoes all its registration with the operator service
	  */
	static void unregisterExtension(final PythonExtension pyExt) {
		ValidationUtilV2.requireNonNull(pyExt, "pyExt");
		pyExt.getPythonOperatorDescriptions().forEach(OperatorService::unregisterOperator);
	}
}
