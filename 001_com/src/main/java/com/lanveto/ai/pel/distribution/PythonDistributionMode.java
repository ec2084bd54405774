/*
 * Installation modes a registered distribution can be recorded under.
 */
package com.lanveto.ai.pel.distribution;

public enum PythonDistributionMode {
    MINIFORGE,
    LOCAL
}
