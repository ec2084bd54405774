/* Stand-in for the data science studio's API: a rule delivering fixed meta data at an output port. */
package com.solrevex.operator.ports.metadata;

import com.solrevex.operator.ports.OutputPort;

/**
 * Delivers a copy of the given meta data at the output port.
 */
public class GenerateNewMDRule implements MDTransformationRule {

	private final OutputPort outputPort;
	private final MetaData metaData;

	public GenerateNewMDRule(OutputPort outputPort, MetaData metaData) {
		this.outputPort = outputPort;
		this.metaData = metaData;
	}

	@Override
	public void transformMD() {
		outputPort.deliverMD(metaData == null ? null : metaData.clone());
	}
}
