/*
 * A single-method contract for unpacking an archive file into a target directory, failing with
 * IOException.
 */
package com.lanveto.ai.pel.distribution.installer.archive;

import java.io.IOException;
import java.nio.file.Path;

@FunctionalInterface
public interface ArchiveExtractor {

    void extract(final Path archive, final Path targetDirectory) throws IOException;

}
