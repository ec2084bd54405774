/* Stand-in for the data science studio's API: a context running table operations sequentially (Belt). */
package com.solrevex.belt.execution;

/**
 * A context that runs table operations one after another in the calling thread.
 */
public class SequentialContext implements Context {
}
