/* Stand-in for the data science studio's API: the meta data transformation of an operator. */
package com.solrevex.operator.ports.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules that compute an operator's output meta data, applied in the order they were added.
 */
public class MDTransformer {

	private final List<MDTransformationRule> rules = new ArrayList<>();

	public void addRule(MDTransformationRule rule) {
		rules.add(rule);
	}

	/**
	 * Applies all rules in order.
	 */
	public void transformMetaData() {
		for (MDTransformationRule rule : rules) {
			rule.transformMD();
		}
	}
}
