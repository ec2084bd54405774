/*
 * Registration exception that carries the rejected distribution (passed to the superclass) and the
 * reference already held for it.
 */
package com.lanveto.ai.pel.python.exception;

import com.lanveto.ai.pel.distribution.PythonDistribution;
import com.lanveto.ai.pel.distribution.PythonDistributionReference;
import com.solrevex.tools.ValidationUtilV2;

public class PythonDistributionAlreadyRegisteredException extends PythonDistributionRegistrationException {

	/**
	 * Being transient, this field is not serialized and reads as null after deserialization.
	 */
	private final transient PythonDistributionReference existingRef;

	public PythonDistributionAlreadyRegisteredException(final PythonDistribution dist, final PythonDistributionReference existingRef) {
		super("Python distribution already registered", dist);
		// A null existing reference is rejected when the exception is built.
		this.existingRef = ValidationUtilV2.requireNonNull(existingRef);
	}

	public PythonDistributionReference getExistingDistributionRef() {
		return existingRef;
	}

}
