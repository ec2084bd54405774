/* Stand-in for the data science studio's API: the registry of installed plug-ins. */
package com.solrevex.tools.plugin;

import com.solrevex.gui.tools.VersionNumber;
import com.solrevex.tools.ValidationUtilV2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An installed plug-in. The start code registers each plug-in with {@link #register(Plugin)}; it can then be found by
 * its extension id.
 */
public class Plugin {

	private static final Map<String, Plugin> PLUGINS = new ConcurrentHashMap<>();

	private final String extensionId;
	private final String name;
	private final VersionNumber version;

	/**
	 * @param extensionId
	 * 		the id, e.g. {@code rmx_pel}
	 * @param name
	 * 		the name shown to users
	 * @param version
	 * 		the version, e.g. "1.0.0"
	 */
	public Plugin(String extensionId, String name, String version) {
		this.extensionId = ValidationUtilV2.requireNonEmptyString(extensionId, "extensionId");
		this.name = ValidationUtilV2.requireNonEmptyString(name, "name");
		this.version = new VersionNumber(version);
	}

	/**
	 * Registers the plug-in under its extension id, replacing one registered before under that id.
	 *
	 * @return the plug-in
	 */
	public static Plugin register(Plugin plugin) {
		PLUGINS.put(plugin.getExtensionId(), plugin);
		return plugin;
	}

	/**
	 * @return the registered plug-in with the extension id, or {@code null}
	 */
	public static Plugin getPluginByExtensionId(String extensionId) {
		return extensionId == null ? null : PLUGINS.get(extensionId);
	}

	public String getExtensionId() {
		return extensionId;
	}

	public String getName() {
		return name;
	}

	public VersionNumber getTechnicalVersion() {
		return version;
	}

	@Override
	public String toString() {
		return name + " (" + extensionId + ") " + version;
	}
}
