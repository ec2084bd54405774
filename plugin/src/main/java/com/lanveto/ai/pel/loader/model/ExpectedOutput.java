/*
 * Immutable description of one output a Python function produces: its name, a data class string
 * and a collection flag. getDataType resolves the data class through PythonOperatorTools against
 * the serializable data classes given by the caller. Equality and hashing use all three fields.
 */
package com.lanveto.ai.pel.loader.model;

import com.lanveto.ai.pel.operator.wrapper.PythonFunctionDataType;
import com.lanveto.ai.pel.python.util.PythonOperatorTools;

import java.util.Objects;
import java.util.Set;

public class ExpectedOutput {

  private final String name;
  private final String dataClass;
  private final boolean collection;

  public ExpectedOutput(String name, String dataClass, boolean collection) {
    this.name = name;
    this.dataClass = dataClass;
    this.collection = collection;
  }

  public String getName() {
    return name;
  }

  /**
   * The data type is not stored. It is computed on each call from the given set.
   */
  public PythonFunctionDataType getDataType(Set<String> serializableDataClasses) {
    return PythonOperatorTools.getDataTypeForDataClass(dataClass, serializableDataClasses);
  }

  public String getDataClass() {
    return dataClass;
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
    ExpectedOutput that = (ExpectedOutput) o;
    return Objects.equals(name, that.name)
        && Objects.equals(dataClass, that.dataClass)
        && Objects.equals(collection, that.collection);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, dataClass, collection);
  }

  @Override
  public String toString() {
    return "ExpectedOutput{"
        + "name='"
        + name
        + '\''
        + ", dataClass='"
        + dataClass
        + '\''
        + ", collection='"
        + collection
        + '\''
        + '}';
  }
}
