/*
 * Immutable description of one input a Python function expects: its name, a data class string, and
 * optional and collection flags. getDataType resolves the data class through PythonOperatorTools
 * against a caller-supplied set of serializable data classes. Equality and hashing cover all four
 * fields, unlike ExpectedParameter, which compares by name only.
 */
package com.lanveto.ai.pel.loader.model;

import com.lanveto.ai.pel.operator.wrapper.PythonFunctionDataType;
import com.lanveto.ai.pel.python.util.PythonOperatorTools;

import java.util.Objects;
import java.util.Set;

public class ExpectedInput {

  private final String name;
  private final String dataClass;
  private final boolean optional;
  private final boolean collection;

  public ExpectedInput(String name, String dataClass, boolean optional, boolean collection) {
    this.name = name;
    this.dataClass = dataClass;
    this.optional = optional;
    this.collection = collection;
  }

  public String getName() {
    return name;
  }

  /**
   * The result depends on the set passed in, so the same input may resolve to different data types
   * for different sets.
   */
  public PythonFunctionDataType getDataType(Set<String> serializableDataClasses) {
    return PythonOperatorTools.getDataTypeForDataClass(dataClass, serializableDataClasses);
  }

  public String getDataClass() {
    return dataClass;
  }

  public boolean isOptional() {
    return optional;
  }

  public boolean isCollection() {
    return collection;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ExpectedInput that = (ExpectedInput) o;
    // Both flags take part, so inputs differing only in optional or collection are not equal.
    return optional == that.optional
        && Objects.equals(name, that.name)
        && Objects.equals(dataClass, that.dataClass)
        && Objects.equals(collection, that.collection);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, dataClass, optional, collection);
  }

  @Override
  public String toString() {
    return "ExpectedInput{"
        + "name='"
        + name
        + '\''
        + ", dataClass='"
        + dataClass
        + '\''
        + ", optional="
        + optional
        + "', collection='"
        + collection
        + '\''
        + '}';
  }
}
