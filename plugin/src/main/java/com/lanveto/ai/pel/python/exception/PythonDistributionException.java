/*
 * Base Python SDK exception for problems with a specific Python distribution, keeping that
 * distribution so handlers can read it through getDist.
 */
package com.lanveto.ai.pel.python.exception;

import com.lanveto.ai.pel.distribution.PythonDistribution;

public class PythonDistributionException extends PythonSDKException {

    /**
     * Stored as given without a null check.
     */
    private final PythonDistribution dist;

    public PythonDistributionException(String message, PythonDistribution dist) {
        super(message);
        this.dist = dist;
    }

    public PythonDistributionException(String message, PythonDistribution dist, Throwable cause) {
        super(message, cause);
        this.dist = dist;
    }

    public PythonDistribution getDist() {
        return dist;
    }
}
