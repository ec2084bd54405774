package com.lanveto.ai.pel.python.settings;

public enum PythonDebugMode {
    /**
     * No special operator handling.
     * This is the default mode.
     * Will be set if a value other than {@link PythonDebugMode#OPERATOR} or {@link PythonDebugMode#ALL} is passed.
     */
    NONE,
    /**
     * Enable operator debugging mode.
     */
    OPERATOR,
    /**
     * Enable debugging mode for all operator lifecycle phases.
     */
    ALL;

    /**
     * Parse a given string to this enum type.
     * If the mode string is not one of the valid enum names, this method will not throw an exception, but return {@link #NONE}.
     *
     * @param mode
     *         the debug mode string
     *
     * @return the parsed debug mode or {@link #NONE}
     */
    public static PythonDebugMode parseDebugMode(final String mode) {

        // valueOf is case-sensitive and throws NullPointerException for null and
        // IllegalArgumentException for unknown names. Catching RuntimeException maps both cases,
        // and also lower-case input such as "operator", to NONE.
        try {
            return PythonDebugMode.valueOf(mode);
        } catch (RuntimeException e) {
            return NONE;
        }

    }
}
