/*
 * Signals an attempt to register a Python distribution that is already registered, carrying that
 * distribution with a fixed message.
 */
package com.lanveto.ai.pel.python.exception;

import com.lanveto.ai.pel.distribution.PythonDistribution;

public class PythonDistributionAlreadyRegisteredException extends PythonDistributionRegistrationException {

    public PythonDistributionAlreadyRegisteredException(PythonDistribution dist) {
        super("Python distribution already registered", dist);
    }
}
