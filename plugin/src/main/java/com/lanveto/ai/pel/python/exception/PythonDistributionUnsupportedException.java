/*
 * Distribution exception for an unsupported distribution, taking a message and the distribution.
 */
package com.lanveto.ai.pel.python.exception;

import com.lanveto.ai.pel.distribution.PythonDistribution;

public class PythonDistributionUnsupportedException extends PythonDistributionException {

    public PythonDistributionUnsupportedException(String message, PythonDistribution dist) {
        super(message, dist);
    }
}
