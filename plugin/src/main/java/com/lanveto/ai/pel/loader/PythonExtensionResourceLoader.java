/*
 * Reads an extension's error-message properties as UTF-8 and registers them with I18N under keys
 * scoped to that extension. registerExtensionResources opens a class loader on the extension
 * source and loads "resources.i18n.errors" through Utf8Control. It wraps the result in
 * PythonExtensionResourceBundle, which adds and strips the "error.pel.<namespace>." prefix. A
 * missing bundle is skipped without registering anything.
 */
package com.lanveto.ai.pel.loader;

import com.solrevex.tools.I18N;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class PythonExtensionResourceLoader {

	/**
	 * Exposes the delegate's keys with a per-extension prefix, so several extensions can use the
	 * same raw key without clashing.
	 */
	private static class PythonExtensionResourceBundle extends ResourceBundle {
		private final ResourceBundle delegate;
		private final String prefix;

		private PythonExtensionResourceBundle(final ResourceBundle delegate, final PythonExtension pyExtension, final String prefix) {
			this.delegate = Objects.requireNonNull(delegate);
			// With prefix "error" and namespace "foo", this gives "error.pel.foo.", so
			// "error.pel.foo.bad_input" maps to delegate key "bad_input".
			this.prefix = prefix + ".pel." + pyExtension.getNamespace() + '.';
		}

		@Override
		protected Object handleGetObject(final String key) {
			if (key.startsWith(prefix)) {
				final String raw = key.substring(prefix.length());
				return delegate.getObject(raw);
			}
			// Returning null tells ResourceBundle this bundle does not hold keys outside its own
			// prefix.
			return null;
		}

		@Override
		public Enumeration<String> getKeys() {
			final LinkedHashSet<String> keys = new LinkedHashSet<>();
			final Enumeration<String> e = delegate.getKeys();
			while (e.hasMoreElements()) {
				// Enumerated keys carry the prefix, so they match what handleGetObject accepts.
				keys.add(prefix + e.nextElement());
			}
			return Collections.enumeration(keys);
		}

		@Override
		public Locale getLocale() {
			return delegate.getLocale();
		}
	}

	private static class Utf8Control extends ResourceBundle.Control {
		@Override
		public List<String> getFormats(final String baseName) {
			// The inherited FORMAT_PROPERTIES list limits lookup to properties files and excludes
			// class-based bundles.
			return FORMAT_PROPERTIES;
		}

		@Override
		public ResourceBundle newBundle(final String baseName, final Locale locale, final String format, final ClassLoader loader, final boolean reload) throws IOException {
			if (!"java.properties".equals(format)) {
				return null;
			}
			// For base "resources.i18n.errors" and a German locale, this gives
			// "resources/i18n/errors_de.properties".
			final String name = toResourceName(toBundleName(baseName, locale), "properties");
			ResourceBundle bundle = null;
			try (final InputStream in = loader.getResourceAsStream(name)) {
				if (in == null) {
					// A null result lets ResourceBundle go on to the next candidate locale.
					return null;
				} else {
					try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
						bundle = new PropertyResourceBundle(r);
					}
				}
			}
			return bundle;
		}
	}

	public static void registerExtensionResources(final PythonExtension extension) throws MalformedURLException {
		final URL sourceUrl = extension.getSource().toUri().toURL();
		// The loader is closed after the bundle is read, since PropertyResourceBundle has already
		// loaded every entry into memory.
		try (final URLClassLoader loader = new URLClassLoader(new URL[]{sourceUrl})) {
			final ResourceBundle base = ResourceBundle.getBundle("resources.i18n.errors", Locale.getDefault(),
					loader, new Utf8Control());
			I18N.registerUserErrorMessagesBundle(new PythonExtensionResourceBundle(base, extension, "error"));
		} catch (MissingResourceException e) {
			//ignore
		} catch (IOException e) {
			//ignore failure to close the loader
		}
	}
}
