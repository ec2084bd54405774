package com.lanveto.ai.pel.python.bridge;

import com.lanveto.ai.pel.distribution.DistributionCapability;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Supported communication modes between SolreVex and Python.
 */
public enum CommunicationMode {

    /**
     * Execution of the Python script is triggered via CMD command.
     */
    CMD_V1(DistributionCapability.PACKAGE_AITOOLS_SDK),

    /**
     * Execution of the Python script is triggered via web socket.
     */
    WEB_SOCKET_V1(DistributionCapability.PACKAGE_AITOOLS_SDK);

    private final Set<DistributionCapability> capabilities;

    CommunicationMode(DistributionCapability... requiredCapabilities) {
        // HashSet drops duplicate capabilities, and the unmodifiable wrapper stops callers from
        // changing a set that every use of this constant shares.
        this.capabilities = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(requiredCapabilities)));
    }

    /**
     * A set of all {@link DistributionCapability}s needed for this {@link CommunicationMode}.
     *
     * @return the set with {@link DistributionCapability}s
     */
    public Set<DistributionCapability> getRequiredCapabilities() {
        // Returns the same set on every call; trying to add to it or remove from it throws.
        return capabilities;
    }
}
