package com.lanveto.ai.pel.python.bridge;

import com.lanveto.ai.pel.distribution.DistributionCapability;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Supported data exchange modes.
 */
public enum DataExchangeMode {

    /**
     * Data exchange is done using the file system.
     */
    FILE_SYSTEM(DistributionCapability.PACKAGE_AITOOLS_SDK);

    private final Set<DistributionCapability> capabilities;

    DataExchangeMode(DistributionCapability... requiredCapabilities) {
        // HashSet drops duplicate capabilities, and the unmodifiable wrapper stops callers from
        // changing a set that every use of this constant shares.
        this.capabilities = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(requiredCapabilities)));
    }

    /**
     * A set of all {@link DistributionCapability}s needed for this {@link DataExchangeMode}.
     *
     * @return the set with {@link DistributionCapability}s
     */
    public Set<DistributionCapability> getRequiredCapabilities() {
        return capabilities;
    }

    /**
     * Enumerations in String form as lowercase value.
     */
    @JsonValue
    public String toLowerCase() {
        // Jackson writes this value in place of the constant name, so FILE_SYSTEM is serialized as
        // "file_system".
        return name().toLowerCase();
    }

}
