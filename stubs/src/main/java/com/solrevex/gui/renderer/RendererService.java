/* Stand-in for the data science studio's API: names of object types. */
package com.solrevex.gui.renderer;

/**
 * Names of the studio's object types as shown to users.
 */
public final class RendererService {

	private RendererService() {
	}

	/**
	 * @return the readable name of the class: its simple name split into words, without an {@code IO} prefix, e.g.
	 * "Table" for {@code IOTable}
	 */
	public static String getName(Class<?> type) {
		if (type == null) {
			return "null";
		}
		String name = type.getSimpleName();
		if (name.length() > 2 && name.startsWith("IO") && Character.isUpperCase(name.charAt(2))) {
			name = name.substring(2);
		}
		return name.replaceAll("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])", " ");
	}
}
