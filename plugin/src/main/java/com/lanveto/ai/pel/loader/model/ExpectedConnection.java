/*
 * Immutable description of one connection, holding its name, type and optional flag, with equality
 * and hashing built on all three fields so matching descriptions compare and hash alike.
 */
package com.lanveto.ai.pel.loader.model;

import java.util.Objects;

/**
 * Represents the python definition of a connection
 */
public class ExpectedConnection {
    private final String name;
    private final String connectionType;
    private final boolean optional;

    public ExpectedConnection(String name, String connectionType, boolean optional) {
        this.name = name;
        this.connectionType = connectionType;
        this.optional = optional;
    }

    public String getName() {
        return name;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public boolean isOptional() {
        return optional;
    }

    @Override
    public boolean equals(Object o) {
        // Comparing classes exactly, rather than using instanceof, means a subclass instance never
        // equals a plain instance even when all fields match.
        if (o == null || getClass() != o.getClass())
            return false;
        ExpectedConnection that = (ExpectedConnection) o;
        return optional == that.optional && Objects.equals(name, that.name) && Objects.equals(connectionType, that.connectionType);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields compared in equals, so equal instances always share a hash
        // code.
        return Objects.hash(name, connectionType, optional);
    }

    @Override
    public String toString() {
        return "ExpectedConnection{" +
                "name='" + name + '\'' +
                ", connectionType='" + connectionType + '\'' +
                ", optional=" + optional +
                '}';
    }
}
