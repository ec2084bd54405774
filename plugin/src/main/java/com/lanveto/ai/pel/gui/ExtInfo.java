/*
 * Wraps a non-null PythonExtension and copies its name and its signed-and-unmanipulated flag when
 * constructed, so later changes to the extension are not reflected here. Equality and hashing use
 * all three fields, which lets the renderers key their caches on instances, while ordering looks
 * only at the name.
 */
package com.lanveto.ai.pel.gui;

import com.lanveto.ai.pel.loader.PythonExtension;
import com.solrevex.tools.ValidationUtilV2;

import java.util.Objects;

class ExtInfo implements Comparable<ExtInfo> {

	private final PythonExtension pyExt;

	private final String extName;

	private final boolean signedAndUnmanipulated;

	/**
	 * The validation helper rejects a null extension before any getter is called on it.
	 */
	ExtInfo(final PythonExtension pyExt) {
		this.pyExt = ValidationUtilV2.requireNonNull(pyExt, "pyExt");
		extName = getPyExt().getName();
		signedAndUnmanipulated = getPyExt().isSignedAndUnmanipulated();
	}

	public PythonExtension getPyExt() {
		return pyExt;
	}

	public String getExtName() {
		return extName;
	}

	public boolean isSignedAndUnmanipulated() {
		return signedAndUnmanipulated;
	}

	@Override
	public String toString() {
		return "ExtInfo{" +
				"pyExt=" + pyExt +
				", extName='" + extName + '\'' +
				", signedAndUnmanipulated=" + signedAndUnmanipulated +
				'}';
	}

	@Override
	public boolean equals(final Object o) {
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		final ExtInfo extInfo = (ExtInfo) o;
		return signedAndUnmanipulated == extInfo.signedAndUnmanipulated && Objects.equals(pyExt, extInfo.pyExt)
				&& Objects.equals(extName, extInfo.extName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(pyExt, extName, signedAndUnmanipulated);
	}

	/**
	 * Orders by name alone using case-sensitive String ordering, so two entries with equal names
	 * compare as 0 even when equals returns false.
	 */
	@Override
	public int compareTo(final ExtInfo o) {
		// null names sort first
		if (extName == null) {
			return (o.extName == null) ? 0 : -1;
		}
		if (o.extName == null) {
			return 1;
		}
		return extName.compareTo(o.extName);
	}
}
