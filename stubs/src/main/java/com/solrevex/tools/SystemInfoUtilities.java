/* Stand-in for the data science studio's API: system information. */
package com.solrevex.tools;

import java.util.Locale;

/**
 * Information about the running system.
 */
public final class SystemInfoUtilities {

	/**
	 * Operating system families.
	 */
	public enum OperatingSystem {
		WINDOWS, OSX, UNIX, OTHER
	}

	private SystemInfoUtilities() {
	}

	/**
	 * @return the operating system family from the {@code os.name} system property
	 */
	public static OperatingSystem getOperatingSystem() {
		String name = System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
		if (name.startsWith("windows")) {
			return OperatingSystem.WINDOWS;
		} else if (name.startsWith("mac") || name.startsWith("darwin")) {
			return OperatingSystem.OSX;
		} else if (name.contains("nix") || name.contains("nux") || name.contains("aix") || name.contains("bsd")
				|| name.contains("sunos")) {
			return OperatingSystem.UNIX;
		}
		return OperatingSystem.OTHER;
	}
}
