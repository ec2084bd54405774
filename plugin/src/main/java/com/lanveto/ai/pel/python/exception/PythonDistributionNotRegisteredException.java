/*
 * Distribution exception for a distribution that is not registered, taking a message and the
 * distribution.
 */
package com.lanveto.ai.pel.python.exception;

import com.lanveto.ai.pel.distribution.PythonDistribution;

public class PythonDistributionNotRegisteredException extends PythonDistributionException {

    public PythonDistributionNotRegisteredException(String message, PythonDistribution dist) {
        super(message, dist);
    }
}
