/*
 * Pairs a PythonExtension with its ExtensionState as one table cell value, which the extension
 * status renderer reads and uses as its cache key. Both parts are required to be non-null and
 * cannot change afterwards. Equality and hashing use both parts, while ordering uses only the
 * state.
 */
package com.lanveto.ai.pel.gui;

import com.lanveto.ai.pel.loader.ExtensionState;
import com.lanveto.ai.pel.loader.PythonExtension;
import com.solrevex.tools.ValidationUtilV2;

import java.util.Objects;

class ExtStatus implements Comparable<ExtStatus> {
  private final PythonExtension pyExt;
  private final ExtensionState extState;

  ExtStatus(final PythonExtension pyExt, final ExtensionState extState) {
    this.pyExt = ValidationUtilV2.requireNonNull(pyExt, "pyExt");
    this.extState = ValidationUtilV2.requireNonNull(extState, "extState");
  }

  public PythonExtension getPyExt() {
    return pyExt;
  }

  public ExtensionState getExtensionState() {
    return extState;
  }

  @Override
  public String toString() {
    return "ExtStatus{" +
      "pyExt=" + pyExt +
      ", extState=" + extState +
      '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ExtStatus extStatus = (ExtStatus) o;
    // The state is compared by reference, which holds for enum constants, and the extension is
    // compared with its own equals.
    return Objects.equals(pyExt, extStatus.pyExt) &&
      extState == extStatus.extState;
  }

  @Override
  public int hashCode() {
    return Objects.hash(pyExt, extState);
  }

  /**
   * Sorts by the state's declaration order alone; entries with the same state but different
   * extensions compare as 0 even though equals returns false.
   */
  @Override
  public int compareTo(ExtStatus o) {
    return extState.compareTo(o.extState);
  }
}
