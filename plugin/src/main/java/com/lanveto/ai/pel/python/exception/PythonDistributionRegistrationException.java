/*
 * Distribution exception for failures while registering a Python distribution, optionally with a
 * cause; the already-registered case extends it.
 */
package com.lanveto.ai.pel.python.exception;

import com.lanveto.ai.pel.distribution.PythonDistribution;

public class PythonDistributionRegistrationException extends PythonDistributionException {

    public PythonDistributionRegistrationException(String message, PythonDistribution dist) {
        super(message, dist);
    }

    public PythonDistributionRegistrationException(String message, PythonDistribution dist, Throwable cause) {
        super(message, dist, cause);
    }
}
