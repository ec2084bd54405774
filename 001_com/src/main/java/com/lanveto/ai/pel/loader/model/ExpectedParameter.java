/*
 * Turns one JSON parameter description into a platform ParameterType for a PythonOperator. The
 * constructor reads the fields and the annotations once. getAnnotatedParameterType then builds one
 * of three kinds of parameter: a column parameter bound to an input port, a text parameter, or a
 * plain typed parameter from getParameterType. It also attaches any conditional annotations as a
 * single AND dependency condition. configureParameter applies the default, the optional flag and
 * the non-expert setting to the types it builds. Equality and hashing use only the name.
 */
package com.lanveto.ai.pel.loader.model;

import com.lanveto.ai.pel.loader.model.annotation.ConditionalParameterAnnotation;
import com.lanveto.ai.pel.loader.model.annotation.ExpectedParameterAnnotation;
import com.lanveto.ai.pel.loader.model.annotation.SelectedColumnAnnotation;
import com.lanveto.ai.pel.loader.model.annotation.TextParameterAnnotation;
import com.lanveto.ai.pel.operator.PythonOperator;
import com.lanveto.ai.pel.python.exception.PythonExtensionInvalidException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrevex.operator.ports.InputPort;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeAttribute;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.conditions.AndParameterCondition;
import com.solrevex.parameter.conditions.ParameterCondition;
import com.solrevex.tools.LogService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class ExpectedParameter {

  private final String name;
  private final String type;
  private final String description;
  private final JsonElement defaultValue;
  private final boolean optional;
  private final JsonElement categoriesElement;
  private final List<ExpectedParameterAnnotation> annotations;

  /**
   * The keys "name", "type", "description" and "default" must be present, though "default" may be
   * JSON null. "categories" and "annotations" may be absent.
   */
  public ExpectedParameter(JsonObject object) {
    this.name = object.get("name").getAsString();
    this.type = object.get("type").getAsString();
    this.description = object.get("description").getAsString();
    this.defaultValue = object.get("default").isJsonNull() ? null : object.get("default");
    // "optional" is read only when there is no default, so any parameter with a default is
    // optional. For example, default 5 with optional false yields optional true.
    this.optional = this.defaultValue != null || object.get("optional").getAsBoolean();
    this.categoriesElement = object.get("categories");
    this.annotations = parseAnnotations(object.get("annotations"));
  }

  /**
   * Only the name is compared, so two parameters with the same name but different types or
   * defaults count as equal in sets and maps.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ExpectedParameter that = (ExpectedParameter) o;
    return Objects.equals(name, that.name);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name);
  }

  @Override
  public String toString() {
    return "PythonParameter{"
        + "name='"
        + name
        + '\''
        + ", type='"
        + type
        + '\''
        + ", description='"
        + description
        + '\''
        + ", defaultValue="
        + defaultValue
        + ", optional="
        + optional
        + ", categoriesElement="
        + categoriesElement
        + ", annotations="
        + annotations
        + '}';
  }

  /**
   * SelectedColumnAnnotation takes precedence over TextParameterAnnotation, and only the first
   * annotation of each kind is used. Conditions are added on top of whichever type was built.
   */
  public ParameterType getAnnotatedParameterType(PythonOperator operator) {
    ParameterType parameterType;
    // If annotated for selected column or textfield
    if (isAnnotatedWith(SelectedColumnAnnotation.class)) {
      SelectedColumnAnnotation selectedColumnAnnotation =
          getAnnotations(SelectedColumnAnnotation.class).findFirst().get();
      // The port is looked up by the annotation's input key and cast to InputPort. The attribute
      // parameter gets no default value from the JSON.
      InputPort inputport =
          (InputPort) operator.getInputPorts().getPortByName(selectedColumnAnnotation.getInputKey());
      parameterType = new ParameterTypeAttribute(name, description, inputport, optional);
    } else if (isAnnotatedWith(TextParameterAnnotation.class)) {
      TextParameterAnnotation textParameterAnnotation =
          getAnnotations(TextParameterAnnotation.class).findFirst().get();
      parameterType =
          configureParameter(
              new ParameterTypeText(
                  name, description, textParameterAnnotation.getTextType()),
              defaultValue != null ? defaultValue.getAsString() : null,
              optional);
    } else {
      parameterType = getParameterType();
    }
    // Add condition
    if (isAnnotatedWith(ConditionalParameterAnnotation.class)) {
      // Each conditional annotation becomes one condition. A comparator of "!=" sets negation, and
      // any other comparator means equality. A required parameter passes becomeMandatory as true.
      ParameterCondition[] conditions =
          getAnnotations(ConditionalParameterAnnotation.class)
              .map(
                  ann ->
                      new ExpectedParameterCondition(
                          operator,
                          ann.getParameterKey(),
                          !optional,
                          ann.getParameterValue(),
                          ann.getComparatorType().equals("!=")))
              .toArray(ParameterCondition[]::new);
      // All conditions are combined with AND, so each one must hold for the combined condition to
      // hold.
      ParameterCondition condition = new AndParameterCondition(operator, !optional, conditions);
      parameterType.registerDependencyCondition(condition);
    }
    return parameterType;
  }

  /**
   * Any type string not listed, including a misspelled one, falls through to a plain string
   * parameter.
   */
  private ParameterType getParameterType() {
    switch (type) {
      case "integer":
        // The full int range is allowed, so no bounds are enforced.
        return configureParameter(
            new ParameterTypeInt(name, description, Integer.MIN_VALUE, Integer.MAX_VALUE),
            defaultValue != null ? defaultValue.getAsInt() : null,
            optional);
      case "real":
        return configureParameter(
            new ParameterTypeDouble(
                name,
                description,
                Double.NEGATIVE_INFINITY,
                Double.POSITIVE_INFINITY),
            defaultValue != null ? defaultValue.getAsDouble() : null,
            optional);
      case "boolean":
        return configureParameter(
            new ParameterTypeBoolean(name, description, false),
            defaultValue != null ? defaultValue.getAsBoolean() : null,
            optional);
      case "category":
        // The stream is parallel, but collect keeps encounter order, so category indices match the
        // JSON array order.
        List<String> categories =
            StreamSupport.stream(categoriesElement.getAsJsonArray().spliterator(), true)
                .map(JsonElement::getAsString)
                .collect(Collectors.toList());
        // For example, with categories ["a","b"], default "b" gives index 1 and no default gives
        // index 0. A default not in the list gives -1 from indexOf.
        int index = defaultValue == null ? 0 : categories.indexOf(defaultValue.getAsString());
        // The default is carried by the index passed to the constructor, so configureParameter
        // receives null here.
        return configureParameter(
            new ParameterTypeCategory(name, description, categories.toArray(String[]::new), index),
            null,
            optional);
      case "string":
      default:
        return configureParameter(
            new ParameterTypeString(name, description),
            defaultValue != null ? defaultValue.getAsString() : null,
            optional);
    }
  }

  /**
   * The input is expected to be an array of arrays, each starting with the annotation kind name.
   * Non-array or empty entries are skipped. Any PythonExtensionInvalidException in the try,
   * whether from an unknown kind or an annotation constructor, is logged as a warning and only
   * that entry is dropped. The result is never null.
   */
  private List<ExpectedParameterAnnotation> parseAnnotations(JsonElement annotationsElement) {
    List<ExpectedParameterAnnotation> parsedAnnotations = new ArrayList<>();
    if (annotationsElement != null && annotationsElement.isJsonArray()) {
      for (JsonElement annotationElement : annotationsElement.getAsJsonArray()) {
        if (annotationElement != null && annotationElement.isJsonArray() && !annotationElement.getAsJsonArray().isEmpty()) {
          JsonArray annotationsArray = annotationElement.getAsJsonArray();
          try {
            ExpectedParameterAnnotation annotation;
            switch (annotationsArray.get(0).getAsString()) {
              case "SelectedColumnAnnotation":
                annotation = new SelectedColumnAnnotation(annotationsArray);
                break;
              case "ConditionalAnnotation":
                annotation = new ConditionalParameterAnnotation(annotationsArray);
                break;
              case "TextParameterAnnotation":
                annotation = new TextParameterAnnotation(annotationsArray);
                break;
              default:
                throw new PythonExtensionInvalidException(
                    String.format(
                        "Unsupported parameter annotation type '%s'",
                        annotationsArray.get(0).getAsString()));
            }
            parsedAnnotations.add(annotation);
          } catch (PythonExtensionInvalidException e) {
            LogService.getRoot().log(Level.WARNING, e::getMessage);
          }
        }
      }
      return parsedAnnotations;
    }
    return parsedAnnotations;
  }

  private boolean isAnnotatedWith(Class<? extends ExpectedParameterAnnotation> annotationType) {
    return annotations != null
        && annotations.stream().anyMatch(annotationType::isInstance);
  }

  /**
   * List order is preserved, so findFirst returns the first matching annotation in JSON order.
   */
  private <A extends ExpectedParameterAnnotation> Stream<A> getAnnotations(Class<A> annotationType) {
    return annotations.stream().filter(annotationType::isInstance).map(annotationType::cast);
  }

  /**
   * The default is set only when non-null, otherwise the type's own default stays. Expert is
   * always switched off.
   */
  private static ParameterType configureParameter(
      ParameterType p, Object defaultValue, boolean optional) {
    if (defaultValue != null) {
      p.setDefaultValue(defaultValue);
    }
    p.setOptional(optional);
    p.setExpert(false);
    return p;
  }
}
