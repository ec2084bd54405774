/*
 * Distribution exception for failed installation of a Python distribution, optionally carrying the
 * underlying cause.
 */
package com.lanveto.ai.pel.python.exception;

import com.lanveto.ai.pel.distribution.PythonDistribution;

public class PythonDistributionInstallationException extends PythonDistributionException {

    public PythonDistributionInstallationException(String message, PythonDistribution dist) {
        super(message, dist);
    }

    public PythonDistributionInstallationException(String message, PythonDistribution dist, Throwable cause) {
        super(message, dist, cause);
    }
}
