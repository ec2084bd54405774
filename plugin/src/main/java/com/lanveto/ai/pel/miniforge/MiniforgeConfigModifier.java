package com.lanveto.ai.pel.miniforge;

/**
 * Modification methods for the miniforge config.
 */
public enum MiniforgeConfigModifier {
    /**
     * Sets the value for a given key
     */
    SET("--set"),
    /**
     * Appends a value to a given key
     */
    APPEND("--append"),
    /**
     * Prepends a value to a given key
     */
    PREPEND("--prepend"),
    /**
     * Removes a value from a given key
     */
    REMOVE("--remove"),
    /**
     * Removes a key
     */
    REMOVE_KEY("--remove-key");

    /**
     * Command-line flag for this modification. For example, APPEND contributes "--append".
     */
    private final String arg;

    MiniforgeConfigModifier(final String arg) {
        this.arg = arg;
    }

    public String getArg() {
        return arg;
    }
}
