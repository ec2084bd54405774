/*
 * A parameter condition that holds when another parameter of a PythonOperator equals a given
 * string value, or, with negation, when it does not. It compares according to that parameter's
 * type and can be written to and read back from XML. In XML the value and the negation flag are
 * kept as tags, and a null value is written as the text "null".
 */
package com.lanveto.ai.pel.loader.model;

import com.lanveto.ai.pel.operator.PythonOperator;
import com.solrevex.io.process.XMLTools;
import com.solrevex.parameter.ParameterType;
import com.solrevex.parameter.ParameterTypeBoolean;
import com.solrevex.parameter.ParameterTypeCategory;
import com.solrevex.parameter.ParameterTypeString;
import com.solrevex.parameter.UndefinedParameterError;
import com.solrevex.parameter.conditions.ParameterCondition;
import com.solrevex.tools.XMLException;

import java.util.Objects;

import org.w3c.dom.Element;

public class ExpectedParameterCondition extends ParameterCondition {

  private static final String ELEMENT_CONDITION_VALUE = "ConditionValue";
  private static final String ELEMENT_NEGATION = "Negation";

  private final String conditionValue;
  private final boolean negation;

  /**
   * Constructor for XML-import
   *
   * @param conditionElement
   * @throws XMLException
   */
  public ExpectedParameterCondition(Element conditionElement) throws XMLException {
    super(conditionElement);
    String storedValue =
        String.valueOf(XMLTools.getTagContents(conditionElement, ELEMENT_CONDITION_VALUE, true));
    // getDefinitionAsXML writes a null value as "null", so that text is mapped back to null here.
    conditionValue = "null".equals(storedValue) ? null : storedValue;
    // parseBoolean yields false for anything other than "true" in any case, including a missing
    // tag.
    negation = Boolean.parseBoolean(XMLTools.getTagContents(conditionElement, ELEMENT_NEGATION, true));
  }

  public ExpectedParameterCondition(
      PythonOperator operator,
      String conditionParameter,
      boolean becomeMandatory,
      String conditionValue,
      boolean negation) {
    super(operator, conditionParameter, becomeMandatory);
    this.conditionValue = conditionValue;
    this.negation = negation;
  }

  @Override
  public boolean isConditionFullfilled() {
    try {
      // parameterHandler is cast to PythonOperator to look up the type of the referenced
      // parameter.
      ParameterType parameterType =
          ((PythonOperator) parameterHandler).getParameterType(conditionParameter);

      boolean match;
      if (parameterType instanceof ParameterTypeBoolean) {
        // conditionValue is parsed as a boolean. For example, "True" matches a parameter set to
        // true, and any non-"true" text matches false.
        match =
            parameterHandler.getParameterAsBoolean(conditionParameter)
                == Boolean.parseBoolean(conditionValue);
      } else if (parameterType instanceof ParameterTypeString) {
        String currentValue =
            parameterHandler.getParameterAsString(conditionParameter);
        match = Objects.equals(currentValue, conditionValue);
      } else if (parameterType instanceof ParameterTypeCategory) {
        // Categories are stored as an index, so the index is turned back into its name before
        // comparing.
        String currentValue =
            ((ParameterTypeCategory) parameterType)
                .getCategory(parameterHandler.getParameterAsInt(conditionParameter));
        match = Objects.equals(currentValue, conditionValue);
      } else {
        // For parameter types not handled above, the condition is false whatever the negation.
        return false;
      }

      // XOR applies negation. For example, a match with negation gives false, and a mismatch with
      // negation gives true.
      return match ^ negation;
    } catch (UndefinedParameterError e) {
      // An undefined parameter counts as a null value. It satisfies an expected null without
      // negation, or any non-null value with negation.
      return (conditionValue == null) ^ negation;
    }
  }

  @Override
  public String toString() {
    return "ExpectedParameterCondition{"
        + "conditionValue='"
        + conditionValue
        + '\''
        + ", negation="
        + negation
        + '}';
  }

  @Override
  public void getDefinitionAsXML(Element element) {
    XMLTools.addTag(element, ELEMENT_CONDITION_VALUE, String.valueOf(conditionValue));
    XMLTools.addTag(element, ELEMENT_NEGATION, String.valueOf(negation));
  }
}
