/*
 * Turns one parameter entry of a Python extension's JSON specification into a SolreVex
 * ParameterType. The constructor reads the entry's fields and builds nested ExpectedParameter
 * objects from "inner_types", which may nest further. getAnnotatedParameterType picks the type: a
 * SelectedColumnAnnotation or TextParameterAnnotation overrides the declared type, and otherwise
 * getParameterType switches on the type string. Conditional annotations are then attached as a
 * single AND condition. Container types recurse through getAnnotatedParameterType, so inner
 * parameters keep their own annotations, and configureParameter applies the default, the optional
 * flag and the non-expert flag as the shared last step.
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
import com.solrevex.parameter.ParameterTypeAttributeSubset;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeDouble;
import com.solrevex.parameter.ParameterTypeEnumeration;
import com.solrevex.parameter.ParameterTypeInt;
import com.solrevex.parameter.ParameterTypeList;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.ParameterTypeText;
import com.solrevex.parameter.ParameterTypeTupel;
import com.solrevex.parameter.conditions.AndParameterCondition;
import com.solrevex.parameter.conditions.ParameterCondition;
import com.solrevex.tools.LogService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * A class representing a parameter expected by a Python extension. It
 * translates between keys transmitted in the specification and SolreVex ParameterTypes.
 */
public class ExpectedParameter {
  /**
   * The only field used by equals and hashCode, so two entries with the same name count as equal
   * even if their types differ.
   */
  private final String name;
  private final String type;
  private final String description;
  /**
   * Null when the JSON default is JSON null; otherwise the raw element, converted to the right
   * Java type only when a ParameterType is built.
   */
  private final JsonElement defaultValue;
  private final boolean optional;
  /**
   * Kept as raw JSON and only read for type "category", where it must be an array of strings.
   */
  private final JsonElement categoriesElement;
  private final List<ExpectedParameterAnnotation> annotations;
  /**
   * Order matters: "list" reads element 0, "dict" reads 0 as key and 1 as value, and "tuple" uses
   * every element in order.
   */
  private final List<ExpectedParameter> innerTypes = new ArrayList<>();

  /**
   * Creates a new ExpectedParameter by parsing the given JsonObject.
   *
   * @param object the JsonObject to be parsed
   */
  public ExpectedParameter(JsonObject object) {
    // Gson's get returns null for a missing key, so "name", "type", "description" and "default"
    // must all be present or construction fails with a NullPointerException.
    name = object.get("name").getAsString();
    type = object.get("type").getAsString();
    description = object.get("description").getAsString();
    defaultValue = object.get("default").isJsonNull() ? null : object.get("default");
    // A non-null default makes the parameter optional whatever "optional" says; "optional" is only
    // read when the default is JSON null. Example: default 5 with optional false gives optional
    // true.
    optional = defaultValue != null || object.get("optional").getAsBoolean();
    categoriesElement = object.get("categories");
    annotations = parseAnnotations(object.get("annotations"));

    // Each array element must be a JSON object; it is parsed by this same constructor, so nesting
    // can go to any depth.
    if (object.has("inner_types") && object.get("inner_types").isJsonArray()) {
      StreamSupport.stream(object.getAsJsonArray("inner_types").spliterator(), false)
          .map(JsonElement::getAsJsonObject)
          .map(ExpectedParameter::new)
          .forEach(innerTypes::add);
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ExpectedParameter that = (ExpectedParameter) o;
    // Equality by name alone, so in a HashSet two entries with the same name collapse to one.
    return Objects.equals(name, that.name);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name);
  }

  @Override
  public String toString() {
    return "PythonParameter{"
        + "name='" + name + '\''
        + ", type='" + type + '\''
        + ", description='" + description + '\''
        + ", defaultValue=" + defaultValue
        + ", optional=" + optional
        + ", categoriesElement=" + categoriesElement
        + ", annotations=" + annotations
        + ", innerTypes=" + innerTypes
        + '}';
  }

  /**
   * Returns the SolreVex ParameterType for this parameter.
   *
   * @param operator the operator instance to which this parameter belongs for input port retrieval in case of a
   *                 {@code SelectedColumnAnnotation}
   * @return the SolreVex ParameterType
   */
  public ParameterType getAnnotatedParameterType(PythonOperator operator) {
    ParameterType p;
    // if it is annotated it overrides the type.
    if (isAnnotatedWith(SelectedColumnAnnotation.class)) {
      // get() cannot fail here because isAnnotatedWith just found a match; only the first such
      // annotation is used.
      SelectedColumnAnnotation selectedColumnAnnotation = getAnnotations(SelectedColumnAnnotation.class).findFirst().get();
      // The column choices come from the input port named by the annotation's key.
      InputPort inputport = operator.getInputPorts().getPortByName(selectedColumnAnnotation.getInputKey());
      // A string parameter becomes a single-column choice and a list becomes a column subset; any
      // other type is logged and built as a plain type, without the column link.
      if (Objects.equals(type, "string")) {
        p = new ParameterTypeAttribute(name, description, inputport, optional);
      } else if (Objects.equals(type, "list")) {
        p = new ParameterTypeAttributeSubset(name, description, inputport, optional);
      } else {
        LogService.getRoot().log(Level.WARNING, String.format("Unsupported parameter type '%s' for SelectedColumnAnnotation", type));
        p = getParameterType(operator);
      }
    } else if (isAnnotatedWith(TextParameterAnnotation.class)) {
      TextParameterAnnotation textParameterAnnotation = getAnnotations(TextParameterAnnotation.class).findFirst().get();
      ParameterTypeText parameterTypeText = new ParameterTypeText(name, description, textParameterAnnotation.getTextType());
      // The text parameter's default is always read as a string, whatever the declared type.
      p = configureParameter(parameterTypeText, defaultValue != null ? defaultValue.getAsString() : null, optional);
    } else {
      p = getParameterType(operator);
    }


    // Runs after any of the branches above, so conditions also apply to the fallback types.
    if (isAnnotatedWith(ConditionalParameterAnnotation.class)) {
      // Each ConditionalParameterAnnotation becomes one condition, and its comparator "!=" sets
      // the last flag to true. The negated optional flag is passed as the third argument.
      ParameterCondition[] conditions = getAnnotations(ConditionalParameterAnnotation.class)
              .map(ann -> new ExpectedParameterCondition(operator, ann.getParameterKey(), !optional, ann.getParameterValue(), ann.getComparatorType().equals("!=")))
              .toArray(ParameterCondition[]::new);

      // All conditions are combined with AND, so the dependency holds only when every one of them
      // holds.
      ParameterCondition condition = new AndParameterCondition(operator, !optional, conditions);
      p.registerDependencyCondition(condition);
    }

    return p;
  }

  /**
   * Returns the SolreVex ParameterType for this parameter based on its type. (Defaults to String)
   * Does not handle annotations.
   *
   * @param operator the operator instance to which this parameter belongs for input port retrieval in case of a
   *                 {@code SelectedColumnAnnotation}
   * @return the SolreVex ParameterType
   */
  private ParameterType getParameterType(PythonOperator operator) {
    // Type strings that match no case fall through to default and become string parameters.
    switch (type) {
      case "integer":
        // The full int range is used, so the parameter has no range check of its own.
        return configureParameter(new ParameterTypeInt(name, description, Integer.MIN_VALUE, Integer.MAX_VALUE),
            defaultValue != null ? defaultValue.getAsInt() : null, optional);
      case "real":
        return configureParameter(new ParameterTypeDouble(name,
                description,
                Double.NEGATIVE_INFINITY,
                Double.POSITIVE_INFINITY),
            defaultValue != null ? defaultValue.getAsDouble() : null,
            optional);
      case "boolean":
        return configureParameter(new ParameterTypeBoolean(name, description, false),
            defaultValue != null ? defaultValue.getAsBoolean() : null, optional);
      case "category":
        // The stream is parallel, but toList keeps the JSON order, which the index below relies
        // on.
        List<String> categories = StreamSupport.stream(categoriesElement.getAsJsonArray().spliterator(), true)
            .map(JsonElement::getAsString)
            .toList();
        // Example: with categories ["a","b"] and default "b", the index is 1; with no default it
        // is 0. A default missing from the list gives -1, which is passed on unchanged.
        int index = defaultValue == null ? 0 : categories.indexOf(defaultValue.getAsString());
        // The default is passed as null because the category index already carries it.
        return configureParameter(new ParameterTypeCategory(name, description, categories.toArray(String[]::new), index),
            null, optional);
      case "list":
        // A list needs at least one inner type; an empty innerTypes throws
        // IndexOutOfBoundsException.
        ParameterType listType = innerTypes.get(0).getAnnotatedParameterType(operator);
        return configureParameter(new ParameterTypeEnumeration(name, description, listType), null, optional);
      case "dict":
        // A dict uses the first two inner types and ignores any further ones.
        ParameterType keyType = innerTypes.get(0).getAnnotatedParameterType(operator);
        ParameterType valueType = innerTypes.get(1).getAnnotatedParameterType(operator);
        return configureParameter(new ParameterTypeList(name, description, keyType, valueType), null, optional);
      case "tuple":
        ParameterType[] tupleTypes = innerTypes.stream().map(param -> param.getAnnotatedParameterType(operator))
            .toArray(ParameterType[]::new);
        return configureParameter(new ParameterTypeTupel(name, description, tupleTypes), null, optional);
      case "string":
      default:
        ParameterTypeString p = new ParameterTypeString(name, description);
        return configureParameter(p, defaultValue != null ? defaultValue.getAsString() : null, optional);
    }
  }

  /**
   * Each annotation is an array whose first element names its kind; the whole array is handed to
   * that kind's constructor. Entries that are not arrays, or are empty, are skipped silently.
   */
  private List<ExpectedParameterAnnotation> parseAnnotations(JsonElement annotationsElement) {
    List<ExpectedParameterAnnotation> parsedAnnotations = new ArrayList<>();

    // Returns an empty list rather than null, so a parameter without annotations simply matches no
    // annotation type.
    if (annotationsElement == null || !annotationsElement.isJsonArray()) {
      return parsedAnnotations;
    }
    JsonArray annotationsJsonArray = annotationsElement.getAsJsonArray();

    for (JsonElement annotation : annotationsJsonArray) {
      if (annotation != null && annotation.isJsonArray() && !annotation.getAsJsonArray().isEmpty()) {
        JsonArray annotationJsonArray = annotation.getAsJsonArray();
        try {
          ExpectedParameterAnnotation expectedParameterAnnotation;
          switch (annotationJsonArray.get(0).getAsString()) {
            case "SelectedColumnAnnotation":
              expectedParameterAnnotation = new SelectedColumnAnnotation(annotationJsonArray);
              break;
            // The JSON name "ConditionalAnnotation" maps to ConditionalParameterAnnotation.
            case "ConditionalAnnotation":
              expectedParameterAnnotation = new ConditionalParameterAnnotation(annotationJsonArray);
              break;
            case "TextParameterAnnotation":
              expectedParameterAnnotation = new TextParameterAnnotation(annotationJsonArray);
              break;
            default:
              throw new PythonExtensionInvalidException(String.format("Unsupported parameter annotation type '%s'", annotationJsonArray.get(0).getAsString()));
          }
          parsedAnnotations.add(expectedParameterAnnotation);
        } catch (PythonExtensionInvalidException e) {
          LogService.getRoot().log(Level.WARNING, e::getMessage);
        }
      }
    }
    return parsedAnnotations;
  }

  private boolean isAnnotatedWith(Class<? extends ExpectedParameterAnnotation> annotationType) {
    return annotations != null && annotations.stream().anyMatch(annotationType::isInstance);
  }

  private <A extends ExpectedParameterAnnotation> Stream<A> getAnnotations(Class<A> annotationType) {
    // Keeps the JSON order, so findFirst takes the earliest matching annotation.
    return annotations.stream()
            .filter(annotationType::isInstance)
            .map(annotationType::cast);
  }
  /**
   * Configures a parameter with a default value, whether it is optional, and sets it to not expert.
   *
   * @param p             the parameter to be configured
   * @param defaultValue  the default value to set
   * @param optional      whether the parameter is optional
   * @return the configured parameter
   */
  private static ParameterType configureParameter(ParameterType p, Object defaultValue, boolean optional) {
    // A null default leaves the parameter type's own default in place.
    if (defaultValue != null) {
      p.setDefaultValue(defaultValue);
    }
    p.setOptional(optional);
    // Every parameter built here is shown as non-expert, including inner types of containers.
    p.setExpert(false);
    return p;
  }
}
