/* Stand-in for the data science studio's API: the studio's settings. */
package com.solrevex.settings;

import com.solrevex.tools.FileSystemService;
import com.solrevex.tools.LogService;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.logging.Level;

/**
 * The studio's settings. A value is looked up in the system property of the same key, then in the settings file
 * {@code <home>/settings.properties} (with the values set in this run), then in the registered defaults. Settings of a
 * namespace (e.g. a plug-in's) are stored under {@code <namespace>/<key>}. Every change is saved at once.
 */
public final class Settings {

	/** name of the settings file in the home folder */
	public static final String SETTINGS_FILE = "settings.properties";

	/** the working directory of the studio; defaults to the home folder */
	public static final String WORKING_DIRECTORY = "solrevex.execution.working_directory";

	private static final Properties DEFAULTS = new Properties();
	private static Properties values;

	private Settings() {
	}

	/**
	 * @return the value of the studio setting, or {@code null} if it has none
	 */
	public static String getSetting(String key) {
		return lookup(key, key);
	}

	/**
	 * @return the value of the setting of the namespace, or {@code null} if it has none
	 */
	public static String getSetting(String namespace, String key) {
		return lookup(key, namespace + '/' + key);
	}

	/**
	 * Sets (or with {@code null} removes) the value of the studio setting and saves the settings.
	 */
	public static void setSetting(String key, String value) {
		store(key, value);
	}

	/**
	 * Sets (or with {@code null} removes) the value of the setting of the namespace and saves the settings.
	 */
	public static void setSetting(String namespace, String key, String value) {
		store(namespace + '/' + key, value);
	}

	/**
	 * Registers default values, e.g. those a plug-in ships.
	 *
	 * @param namespace
	 * 		the namespace of the keys, or {@code null} for studio settings
	 */
	public static synchronized void registerDefaults(String namespace, Properties defaults) {
		defaults.stringPropertyNames().forEach(key -> DEFAULTS.setProperty(namespace == null ? key : namespace + '/' + key,
				defaults.getProperty(key)));
	}

	/**
	 * @return the settings file in the home folder
	 */
	public static Path getSettingsFile() {
		return FileSystemService.getUserSolreVexDir().toPath().resolve(SETTINGS_FILE);
	}

	private static synchronized String lookup(String propertyKey, String storedKey) {
		String value = System.getProperty(propertyKey);
		if (value == null) {
			value = load().getProperty(storedKey);
		}
		if (value == null) {
			value = DEFAULTS.getProperty(storedKey);
		}
		if (value == null && WORKING_DIRECTORY.equals(storedKey)) {
			value = FileSystemService.getUserSolreVexDir().getAbsolutePath();
		}
		return value;
	}

	private static synchronized void store(String storedKey, String value) {
		if (value == null) {
			load().remove(storedKey);
		} else {
			load().setProperty(storedKey, value);
		}
		try (Writer writer = Files.newBufferedWriter(getSettingsFile(), StandardCharsets.UTF_8)) {
			values.store(writer, "Settings of the studio");
		} catch (IOException e) {
			LogService.getRoot().log(Level.WARNING, "Cannot save the settings to " + getSettingsFile(), e);
		}
	}

	private static Properties load() {
		if (values == null) {
			values = new Properties();
			Path file = getSettingsFile();
			if (Files.isRegularFile(file)) {
				try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
					values.load(reader);
				} catch (IOException e) {
					LogService.getRoot().log(Level.WARNING, "Cannot read the settings from " + file, e);
				}
			}
		}
		return values;
	}
}
