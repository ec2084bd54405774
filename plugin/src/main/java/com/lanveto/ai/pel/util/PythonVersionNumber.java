/*
 * Parses Python-style version strings into an epoch, a major/minor/patch release, an alpha/beta/rc
 * tag, and dev and post numbers, and orders them. The constructor removes parts from a working
 * copy in a fixed order: the epoch prefix, then the dev suffix, then the post suffix, then the
 * tag, and reads the numeric release from what is left. A part whose digits do not fit an int is
 * logged and falls back to its default, but a string with no release number is rejected with
 * PythonVersionNumberException. compareTo orders by epoch, major, minor and patch, then by release
 * type, and the isAtLeast/isAtMost/isAbove/isBelow helpers are all built on it. All fields are
 * final, so an instance does not change after construction.
 */
package com.lanveto.ai.pel.util;

import com.fasterxml.jackson.annotation.JsonValue;
import com.solrevex.tools.LogService;
import com.solrevex.tools.ValidationUtilV2;

import java.util.Locale;
import java.util.Objects;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Supports parsing Python version numbers and comparisons
 */
public class PythonVersionNumber implements Comparable<PythonVersionNumber> {

	private static final String EPOCH_INDICATOR = "!";
	private static final String ALPHA_TAG = "a";
	private static final String BETA_TAG = "b";
	private static final String RELEASE_CANDIDATE_TAG = "rc";
	/**
	 * Indicates a Python version number could not be parsed.
	 */
	public static class PythonVersionNumberException extends RuntimeException {
		public PythonVersionNumberException(String message) {
			super(message);
		}

		public PythonVersionNumberException(String message, Exception cause) {
			super(message, cause);
		}
	}

	/**
	 * The tag can appear anywhere in the string, but whatever is found is cut off the end of the
	 * remaining string, so the tag is expected to be the last part left.
	 */
	private static final Pattern TAG_PATTERN = Pattern.compile("a\\d+|b\\d+|rc\\d+");
	private static final String DEV_TAG = ".dev";
	private static final Pattern DEV_PATTERN = Pattern.compile("\\.dev\\d+");
	private static final String POST_TAG = ".post";
	private static final Pattern POST_RELEASE_PATTERN = Pattern.compile("\\.post\\d+");
	/**
	 * Only the major group is required, so "3" and "3.9" also match; the missing groups become 0
	 * in parseVersionNumber.
	 */
	private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d+)(\\.\\d+)?(\\.\\d+)?");
	/**
	 * Lowercased but not trimmed, and set in the finally block even when parsing fails; it is part
	 * of equals and hashCode and is what Jackson writes.
	 */
	private final String fullVersionString;

	private final int majorNumber;
	private final int minorNumber;
	private final int patchLevel;
	private final int epochNumber;
	/**
	 * devNumber and postNumber are -1 when the suffix is absent or its digits could not be parsed;
	 * compareReleaseType treats any value above -1 as present.
	 */
	private final int devNumber;
	private final int postNumber;
	/**
	 * -1 when there is no tag; it is only meaningful together with one of the three flags below,
	 * and at most one of them is true.
	 */
	private final int tagNumber;
	private final boolean isAlphaVersion;
	private final boolean isBetaVersion;
	private final boolean isRCVersion;

	public PythonVersionNumber(String versionString) {
		String remainingVersionString = ValidationUtilV2.requireNonEmptyString(versionString, "versionString").toLowerCase(Locale.ENGLISH).trim();
		// This check runs before the try block, so its exception is thrown directly and not
		// wrapped with a cause.
		if (!Character.isDigit(remainingVersionString.charAt(0))) {
			throw new PythonVersionNumberException(String.format("Version number needs to start with a number: %s!", remainingVersionString));
		}
		try {
			int epochIndex = remainingVersionString.indexOf(EPOCH_INDICATOR);
			int eNumber = 0;
			// A "!" at index 0 is skipped and left in the string. For "1!2.7.3rc1" the prefix "1"
			// becomes the epoch and "2.7.3rc1" remains.
			if (epochIndex > 0) {
				String epochSubString = remainingVersionString.substring(0, epochIndex);
				try {
					// If the prefix is not an int, the warning is logged, the epoch stays 0 and
					// the prefix is still removed below.
					eNumber = Integer.parseInt(epochSubString);
				} catch (NumberFormatException e) {
					LogService.getRoot().log(Level.WARNING, e, () -> String.format("Tried to parse epoch version number from %s, but failed",
							epochSubString));
				}
				remainingVersionString = remainingVersionString.substring(epochIndex + 1);
			}
			this.epochNumber = eNumber;


			Matcher devMatcher = DEV_PATTERN.matcher(remainingVersionString);
			int dNumber = -1;
			if (devMatcher.find()) {
				try {
					dNumber = Integer.parseInt(devMatcher.group().substring(DEV_TAG.length()));
				} catch (NumberFormatException e) {
					LogService.getRoot().log(Level.WARNING, e, () -> String.format("Tried to parse dev version number from %s, but failed",
							devMatcher.group()));
				}
				// The match length is removed from the end, so "3.8.0.dev2" leaves "3.8.0" with
				// devNumber 2. The suffix is removed even when its number failed to parse, in
				// which case devNumber stays -1.
				remainingVersionString = remainingVersionString.substring(0,remainingVersionString.length() - devMatcher.group().length());
			}
			this.devNumber = dNumber;


			Matcher postMatcher = POST_RELEASE_PATTERN.matcher(remainingVersionString);
			int pNumber = -1;
			// the post release number is only parsed if there is no dev number
			if (dNumber == -1 && postMatcher.find()) {
				try {
					pNumber = Integer.parseInt(postMatcher.group().substring(POST_TAG.length()));
				} catch (NumberFormatException e) {
					LogService.getRoot().log(Level.WARNING, e, () -> String.format("Tried to parse post release version number from %s, but failed",
							postMatcher.group()));
				}
				remainingVersionString = remainingVersionString.substring(0, remainingVersionString.length() - postMatcher.group().length());
			}
			this.postNumber = pNumber;


			Matcher tagMatcher = TAG_PATTERN.matcher(remainingVersionString);
			int tNumber = -1;
			boolean isAlpha = false;
			boolean isBeta = false;
			boolean isRC = false;
			// Continuing "2.7.3rc1": the match "rc1" fails the "a" and "b" checks, gives tagNumber
			// 1 with isRC set, and "2.7.3" remains.
			if (tagMatcher.find()) {
				try {
					String match = tagMatcher.group();
					if (match.startsWith(ALPHA_TAG)) {
						tNumber = Integer.parseInt(tagMatcher.group().substring(ALPHA_TAG.length()));
						isAlpha = true;
					} else if (match.startsWith(BETA_TAG)) {
						tNumber = Integer.parseInt(tagMatcher.group().substring(BETA_TAG.length()));
						isBeta = true;
					} else if (match.startsWith(RELEASE_CANDIDATE_TAG)) {
						tNumber = Integer.parseInt(tagMatcher.group().substring(RELEASE_CANDIDATE_TAG.length()));
						isRC = true;
					} else {
						LogService.getRoot().log(Level.SEVERE, String.format("BUG: Unknown Python version tag: %s", match));
					}
				} catch (NumberFormatException e) {
					LogService.getRoot().log(Level.WARNING, e, () -> String.format("Tried to parse tag version number from %s, but failed",
							tagMatcher.group()));
				}
				remainingVersionString = remainingVersionString.substring(0,remainingVersionString.length() - tagMatcher.group().length());
			}
			this.tagNumber = tNumber;
			this.isAlphaVersion = isAlpha;
			this.isBetaVersion = isBeta;
			this.isRCVersion = isRC;

			// find() takes the first matching run and does not check that it reaches the end, so
			// text after it is ignored. For "1.0.post1.dev2" the post part is never parsed, and
			// "1.0" gives 1, 0, 0.
			Matcher versionMatcher = VERSION_PATTERN.matcher(remainingVersionString);
			if (!versionMatcher.find()) {
				LogService.getRoot().log(Level.SEVERE, String.format("BUG: Unknown Python version format: %s", remainingVersionString));
				throw new PythonVersionNumberException(String.format("Malformed Python version: %s!", versionString));
			}

			int majNumber = parseVersionNumber(versionString, versionMatcher, 1);
			int minNumber = parseVersionNumber(versionString, versionMatcher, 2);
			int patNumber = parseVersionNumber(versionString, versionMatcher, 3);

			this.majorNumber = majNumber;
			this.minorNumber = minNumber;
			this.patchLevel = patNumber;
		} catch (Exception e) {
			throw new PythonVersionNumberException(String.format("Malformed Python version: %s!", versionString), e);
		} finally {
			this.fullVersionString = versionString.toLowerCase(Locale.ENGLISH);
		}
	}

	/**
	 * Returns 0 for an absent optional group and strips the leading dot from the minor and patch
	 * groups. A digit run too large for an int is logged and rejected.
	 */
	private static int parseVersionNumber(String versionString, Matcher versionMatcher, int groupIndex) {
		String group = versionMatcher.group(groupIndex);
		if (group == null) {
			return 0;
		}
		if (group.startsWith(".")) {
			group = group.substring(1);
		}
		String finalGroup = group;
		try {
			return Integer.parseInt(group);
		} catch (Exception e) {
			LogService.getRoot().log(Level.WARNING, e, () -> String.format("Tried to parse group index %d (%s) from %s, but failed",
					groupIndex, finalGroup, versionString));
			throw new PythonVersionNumberException(String.format("Malformed Python version: %s!", versionString));
		}
	}


	public boolean isAtLeast(PythonVersionNumber other) {
		return this.compareTo(other) >= 0;
	}

	public boolean isAtMost(PythonVersionNumber other) {
		return this.compareTo(other) <= 0;
	}

	/**
	 * True only when compareTo is strictly positive; isBelow is the strictly negative case.
	 */
	public boolean isAbove(PythonVersionNumber other) {
		return !this.isAtMost(other);
	}

	public boolean isBelow(PythonVersionNumber other) {
		return !this.isAtLeast(other);
	}

	public int getEpochNumber() {
		return epochNumber;
	}

	public int getMajorNumber() {
		return majorNumber;
	}

	public int getMinorNumber() {
		return minorNumber;
	}

	public int getPatchLevel() {
		return patchLevel;
	}

	public int getTagNumber() {
		return tagNumber;
	}

	public int getDevNumber() {
		return devNumber;
	}

	public int getPostNumber() {
		return postNumber;
	}

	public boolean isAlphaVersion() {
		return isAlphaVersion;
	}

	public boolean isBetaVersion() {
		return isBetaVersion;
	}

	public boolean isRCVersion() {
		return isRCVersion;
	}

	/**
	 * Jackson serializes an instance as the lowercased input string, not as an object.
	 */
	@JsonValue
	public String getVersionString() {
		return this.fullVersionString;
	}

	@Override
	public String toString() {
		return "PythonVersionNumber{" + "fullVersionString='" + fullVersionString + '\'' + ", majorNumber=" + majorNumber + ", " +
				"minorNumber=" + minorNumber + ", patchLevel=" + patchLevel + ", epochNumber=" + epochNumber + ", devNumber=" +
				"" + devNumber + ", postNumber=" + postNumber + ", tagNumber=" + tagNumber + ", isAlphaVersion=" + isAlphaVersion +
				", isBetaVersion=" + isBetaVersion + ", isRCVersion=" + isRCVersion + '}';
	}

	@Override
	public boolean equals(Object o) {
		// Unlike compareTo, this also compares the stored string, so "3.9" and "3.9.0" compare as
		// 0 but are not equal.
		if (o == null || getClass() != o.getClass()) return false;
		PythonVersionNumber that = (PythonVersionNumber) o;
		return majorNumber == that.majorNumber &&
				minorNumber == that.minorNumber &&
				patchLevel == that.patchLevel &&
				epochNumber == that.epochNumber &&
				devNumber == that.devNumber &&
				postNumber == that.postNumber &&
				tagNumber == that.tagNumber &&
				isAlphaVersion == that.isAlphaVersion &&
				isBetaVersion == that.isBetaVersion &&
				isRCVersion == that.isRCVersion &&
				Objects.equals(fullVersionString, that.fullVersionString);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, so equal instances hash alike.
		return Objects.hash(fullVersionString, majorNumber, minorNumber, patchLevel, epochNumber, devNumber, postNumber,
				tagNumber, isAlphaVersion, isBetaVersion, isRCVersion);
	}

	@Override
	public int compareTo(PythonVersionNumber o) {
		// A null argument sorts below every instance.
		if (o == null) {
			return 1;
		}
		int epochCompare = Integer.compare(getEpochNumber(), o.getEpochNumber());
		if (epochCompare != 0) {
			return epochCompare;
		}
		int index = Integer.compare(getMajorNumber(), o.getMajorNumber());
		if (index != 0) {
			return index;
		}
		index = Integer.compare(getMinorNumber(), o.getMinorNumber());
		if (index != 0) {
			return index;
		}
		index = Integer.compare(getPatchLevel(), o.getPatchLevel());
		if (index != 0) {
			return index;
		}


		return compareReleaseType(o);
	}

	/**
	 * Called only when epoch, major, minor and patch are all equal. The order is dev < alpha <
	 * beta < rc < plain release < post. A string with both a dev suffix and a tag, such as
	 * "1.0a1.dev1", is ranked as dev only, because the dev branch is checked first. Example:
	 * "3.9.0rc1" against "3.9.0" takes the rc branch, finds that the other version has no dev,
	 * alpha, beta or rc part, and returns -1.
	 */
	private int compareReleaseType(PythonVersionNumber o) {

		// - dev versions are always before alphas
		// - alphas are before betas
		// - betas are before RCs
		// - RCs are before posts
		// - posts are always after rel
		// - everything suffixed by numbers

		if (this.getDevNumber() > -1) {
			// this is a dev version
			if (o.getDevNumber() > -1) {
				// o is also a dev version
				return Integer.compare(getDevNumber(), o.getDevNumber());
			} else {
				// Any version without a dev number ranks above a dev version with the same
				// release.
				return -1;
			}
		} else if (this.isAlphaVersion()) {
			// this is an alpha version
			if (o.getDevNumber() > -1) {
				// o is a dev version
				return 1;
			} else if (o.isAlphaVersion()) {
				// o is also an alpha version
				return Integer.compare(getTagNumber(), o.getTagNumber());
			} else {
				return -1;
			}
		} else if (this.isBetaVersion()) {
			// this is a beta version
			if (o.getDevNumber() > -1 || o.isAlphaVersion()) {
				// o is a dev version or an alpha version
				return 1;
			} else if (o.isBetaVersion()) {
				// o is also a beta version
				return Integer.compare(getTagNumber(), o.getTagNumber());
			} else {
				return -1;
			}
		} else if (this.isRCVersion()) {
			// this is an RC version
			if (o.getDevNumber() > -1 || o.isAlphaVersion() || o.isBetaVersion()) {
				// o is a dev version, an alpha version, or a beta version
				return 1;
			} else if (o.isRCVersion()) {
				// o is also an rc version
				return Integer.compare(getTagNumber(), o.getTagNumber());
			} else {
				return -1;
			}
		} else if (this.getPostNumber() > -1) {
			// this version is a post release version
			if (o.getDevNumber() > -1 || o.isAlphaVersion() || o.isBetaVersion() || o.isRCVersion()) {
				// o is a dev version, an alpha version, a beta version or an rc version
				return 1;
			} else if (o.getPostNumber() > -1) {
				// o is also a post release version
				return Integer.compare(getPostNumber(), o.getPostNumber());
			} else {
				// regular version
				return 1;
			}
		} else {
			// regular version

			if (o.getDevNumber() > -1 ||
					o.isAlphaVersion() ||
					o.isBetaVersion() ||
					o.isRCVersion()) {
				// o is a dev version, an alpha version, a beta version or an rc version
				return 1;
			} else if (o.getPostNumber() > -1) {
				// o is a post release version
				return -1;
			} else {
				// Two plain releases with the same numbers are equivalent here, whatever their
				// original spelling.
				return 0;
			}
		}
	}
}
