/* Stand-in for the data science studio's API: objects the repository stores as JSON. */
package com.solrevex.repository.versioned;

/**
 * Marks an object that the repository stores as JSON: the fields declared by classes that implement this interface
 * are written and read back (also private and final ones; the class needs a constructor without arguments).
 */
public interface JsonStorableIOObject {
}
