/* Stand-in for the data science studio's API: permission checks for internal calls. */
package com.solrevex.tools;

/**
 * Checks the studio's internal permission. Without an installed security manager every caller has it.
 */
public final class SecurityTools {

	/** the permission that guards the studio's internal calls */
	public static final RuntimePermission INTERNAL_PERMISSION = new RuntimePermission("solrevex.internal");

	private SecurityTools() {
	}

	/**
	 * @throws SecurityException if a security manager is installed and denies the internal permission
	 */
	@SuppressWarnings("removal")
	public static void requireInternalPermission() {
		SecurityManager sm = System.getSecurityManager();
		if (sm != null) {
			sm.checkPermission(INTERNAL_PERMISSION);
		}
	}
}
