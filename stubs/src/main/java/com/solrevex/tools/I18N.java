/* Stand-in for the data science studio's API: the studio's texts, read from key/text bundles. */
package com.solrevex.tools;

import java.text.MessageFormat;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

/**
 * Texts of the studio, looked up by key in the registered bundles of each kind (GUI messages, errors, user errors,
 * settings) in order of registration, then in the studio's own GUI bundle. Arguments are put in with
 * {@link MessageFormat}; a missing key gives the key itself.
 */
public final class I18N {

	private static final String STUDIO_GUI_BUNDLE = "com.solrevex.resources.i18n.GUI";

	private static final List<ResourceBundle> GUI = new CopyOnWriteArrayList<>();
	private static final List<ResourceBundle> ERRORS = new CopyOnWriteArrayList<>();
	private static final List<ResourceBundle> USER_ERRORS = new CopyOnWriteArrayList<>();
	private static final List<ResourceBundle> SETTINGS = new CopyOnWriteArrayList<>();
	private static final ResourceBundle STUDIO_GUI = loadStudioBundle();

	private I18N() {
	}

	/** Registers a bundle of GUI messages (keys such as {@code gui.action.<key>.label}). */
	public static void registerGUIBundle(ResourceBundle bundle) {
		GUI.add(ValidationUtilV2.requireNonNull(bundle, "bundle"));
	}

	/** Registers a bundle of error messages (keys such as {@code error.<key>}). */
	public static void registerErrorBundle(ResourceBundle bundle) {
		ERRORS.add(ValidationUtilV2.requireNonNull(bundle, "bundle"));
	}

	/** Registers a bundle of user error messages (keys such as {@code error.<code>.short}). */
	public static void registerUserErrorMessagesBundle(ResourceBundle bundle) {
		USER_ERRORS.add(ValidationUtilV2.requireNonNull(bundle, "bundle"));
	}

	/** Registers a bundle of setting texts. */
	public static void registerSettingsBundle(ResourceBundle bundle) {
		SETTINGS.add(ValidationUtilV2.requireNonNull(bundle, "bundle"));
	}

	/** @return the GUI message, or the key if it is missing */
	public static String getGUIMessage(String key, Object... args) {
		String message = getGUIMessageOrNull(key, args);
		return message != null ? message : key;
	}

	/** @return the GUI message, or {@code null} if it is missing */
	public static String getGUIMessageOrNull(String key, Object... args) {
		String message = find(GUI, key);
		if (message == null && STUDIO_GUI != null) {
			message = find(List.of(STUDIO_GUI), key);
		}
		return format(message, args);
	}

	/** @return the GUI message {@code gui.label.<key>}, or that key if it is missing */
	public static String getGUILabel(String key, Object... args) {
		return getGUIMessage("gui.label." + key, args);
	}

	/** @return the error message, or the key if it is missing */
	public static String getErrorMessage(String key, Object... args) {
		return orKey(format(find(ERRORS, key), args), key);
	}

	/** @return the user error message, or {@code null} if it is missing */
	public static String getUserErrorMessageOrNull(String key, Object... args) {
		return format(find(USER_ERRORS, key), args);
	}

	/** @return the user error message, or the key if it is missing */
	public static String getUserErrorMessage(String key, Object... args) {
		return orKey(getUserErrorMessageOrNull(key, args), key);
	}

	/** @return the settings text, or the key if it is missing */
	public static String getSettingsMessage(String key, Object... args) {
		return orKey(format(find(SETTINGS, key), args), key);
	}

	private static String find(List<ResourceBundle> bundles, String key) {
		for (ResourceBundle bundle : bundles) {
			try {
				return bundle.getString(key);
			} catch (MissingResourceException | ClassCastException e) {
				// not in this bundle
			}
		}
		return null;
	}

	private static String format(String message, Object... args) {
		if (message == null || args == null || args.length == 0) {
			return message;
		}
		return MessageFormat.format(message, args);
	}

	private static String orKey(String message, String key) {
		return message != null ? message : key;
	}

	private static ResourceBundle loadStudioBundle() {
		try {
			return ResourceBundle.getBundle(STUDIO_GUI_BUNDLE);
		} catch (MissingResourceException e) {
			LogService.getRoot().log(Level.FINE, "The studio's GUI bundle is missing", e);
			return null;
		}
	}
}
