/* Stand-in for the data science studio's API: version numbers. */
package com.solrevex.gui.tools;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A version number {@code major[.minor[.patch]][qualifier]}, e.g. "1.2.3" or "10.4.0-SNAPSHOT". Missing parts are 0; a
 * version with a qualifier is below the same version without one.
 */
public class VersionNumber implements Comparable<VersionNumber> {

	/**
	 * Thrown for a string that is no version number.
	 */
	public static class VersionNumberException extends IllegalArgumentException {

		private static final long serialVersionUID = 1L;

		public VersionNumberException(String message) {
			super(message);
		}
	}

	private static final Pattern PATTERN = Pattern.compile("(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(?:[-._+]?(\\S+))?");

	private final int major;
	private final int minor;
	private final int patch;
	private final String qualifier;

	public VersionNumber(int major, int minor) {
		this(major, minor, 0);
	}

	public VersionNumber(int major, int minor, int patch) {
		this(major, minor, patch, null);
	}

	private VersionNumber(int major, int minor, int patch, String qualifier) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
		this.qualifier = qualifier == null || qualifier.isEmpty() ? null : qualifier;
	}

	/**
	 * @throws VersionNumberException if the string is no version number
	 */
	public VersionNumber(String version) {
		Matcher matcher = PATTERN.matcher(version == null ? "" : version.trim());
		if (!matcher.matches()) {
			throw new VersionNumberException("Not a version number: " + version);
		}
		try {
			major = Integer.parseInt(matcher.group(1));
			minor = matcher.group(2) == null ? 0 : Integer.parseInt(matcher.group(2));
			patch = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));
		} catch (NumberFormatException e) {
			throw new VersionNumberException("Not a version number: " + version);
		}
		qualifier = matcher.group(4);
	}

	/** @return whether this version is the same as or above the other */
	public boolean isAtLeast(VersionNumber other) {
		return compareTo(other) >= 0;
	}

	/** @return whether this version is the same as or above the given one */
	public boolean isAtLeast(int major, int minor, int patch) {
		return isAtLeast(new VersionNumber(major, minor, patch));
	}

	/** @return whether this version is above the other */
	public boolean isAbove(VersionNumber other) {
		return compareTo(other) > 0;
	}

	/** @return the version as {@code major.minor.patch} with the qualifier, if any */
	public String getShortLongVersion() {
		return major + "." + minor + "." + patch + (qualifier == null ? "" : "-" + qualifier);
	}

	@Override
	public int compareTo(VersionNumber o) {
		int result = Integer.compare(major, o.major);
		if (result == 0) {
			result = Integer.compare(minor, o.minor);
		}
		if (result == 0) {
			result = Integer.compare(patch, o.patch);
		}
		if (result == 0 && !Objects.equals(qualifier, o.qualifier)) {
			if (qualifier == null) {
				return 1;
			}
			return o.qualifier == null ? -1 : qualifier.compareTo(o.qualifier);
		}
		return result;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof VersionNumber && compareTo((VersionNumber) o) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(major, minor, patch, qualifier);
	}

	@Override
	public String toString() {
		return getShortLongVersion();
	}
}
