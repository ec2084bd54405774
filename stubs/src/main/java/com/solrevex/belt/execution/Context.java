/* Stand-in for the data science studio's API: the execution context of table operations (Belt). */
package com.solrevex.belt.execution;

/**
 * The context table operations run in. The stand-in runs every operation in the calling thread.
 */
public interface Context {
}
