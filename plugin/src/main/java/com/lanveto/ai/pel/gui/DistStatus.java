/*
 * Pairs a PythonDistribution with its status so that both can serve as one table cell value, which
 * the distribution status renderer reads. Both parts are required to be non-null at construction
 * and cannot change afterwards. Equality and hashing use both parts, while ordering uses only the
 * status.
 */
package com.lanveto.ai.pel.gui;

import com.lanveto.ai.pel.distribution.PythonDistribution;
import com.lanveto.ai.pel.distribution.PythonDistributionStatus;
import com.solrevex.tools.ValidationUtilV2;

import java.util.Objects;

class DistStatus implements Comparable<DistStatus> {
  private final PythonDistribution pyDist;
  private final PythonDistributionStatus distStatus;

  DistStatus(final PythonDistribution pyDist, final PythonDistributionStatus distStatus) {
    this.pyDist = ValidationUtilV2.requireNonNull(pyDist, "pyDist");
    this.distStatus = ValidationUtilV2.requireNonNull(distStatus, "distStatus");
  }

  public PythonDistribution getPyDist() {
    return pyDist;
  }

  public PythonDistributionStatus getDistStatus() {
    return distStatus;
  }

  @Override
  public String toString() {
    return "PythonDistributionStatus{" +
      "pyDist=" + pyDist +
      ", distStatus=" + distStatus +
      '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    DistStatus that = (DistStatus) o;
    // The status is compared by reference, which is sufficient for enum constants.
    return Objects.equals(pyDist, that.pyDist) &&
      distStatus == that.distStatus;
  }

  @Override
  public int hashCode() {
    return Objects.hash(pyDist, distStatus);
  }

  /**
   * Orders by the status enum's declaration order only, so two instances with the same status but
   * different distributions compare as 0 even though they are not equal.
   */
  @Override
  public int compareTo(DistStatus o) {
    return distStatus.compareTo(o.distStatus);
  }
}
