/*
 * Wraps a PythonExtension together with the license name it reported when this object was created,
 * for use as a comparable value. Equality and hashing use both the extension and the name.
 * Ordering uses the name alone.
 */
package com.lanveto.ai.pel.gui;

import com.lanveto.ai.pel.loader.PythonExtension;
import com.solrevex.tools.ValidationUtilV2;

import java.util.Objects;

class LicenseInfo implements Comparable<LicenseInfo> {
  private final PythonExtension pyExt;
  private final String licenseName;

  LicenseInfo(final PythonExtension pyExt) {
    this.pyExt = ValidationUtilV2.requireNonNull(pyExt, "pyExt");
    // The name is read once, here, so later changes to the extension's license name are not
    // reflected; it may be null.
    this.licenseName = getPyExt().getLicenseName();
  }

  public PythonExtension getPyExt() {
    return pyExt;
  }

  public String getLicenseName() {
    return licenseName;
  }

  @Override
  public String toString() {
    return "LicenseInfo{" +
      "licenseName='" + licenseName + '\'' +
      ", pyExt=" + pyExt.getName() +
      '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    LicenseInfo that = (LicenseInfo) o;
    return Objects.equals(pyExt, that.pyExt) && Objects.equals(licenseName, that.licenseName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(pyExt, licenseName);
  }

  @Override
  public int compareTo(LicenseInfo o) {
    // Null names sort before any non-null name, and two null names are equal, e.g. null against
    // "MIT" gives -1; otherwise the order is case-sensitive String order.
    if (licenseName == null) {
      return o.licenseName == null ? 0 : -1;
    } else if (o.licenseName == null) {
      return 1;
    }

    return licenseName.compareTo(o.licenseName);
  }
}
