/*
 * Yields each entry of a zip stream in turn as an in-memory input stream. The constructor reads
 * the first entry header. Each next() call copies the current entry's bytes, closes the entry and
 * reads the following header, so hasNext only checks whether a header is pending.
 */
package com.lanveto.ai.pel.python.script;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Provides the entries of a zip stream one after another, each as an in-memory input stream.
 */
public class ZipInputStreamProv implements ResourceProvider<InputStream, IOException> {
    private final ZipInputStream zipStream;
    private ZipEntry nextEntry;

    public ZipInputStreamProv(final InputStream zipFile) throws IOException {
        this.zipStream = new ZipInputStream(zipFile);
        // For an archive with no entries this is null, so hasNext is false from the start.
        this.nextEntry = zipStream.getNextEntry();
    }

    @Override
    public void close() throws IOException {
        zipStream.close();
    }

    @Override
    public boolean hasNext() {
        return nextEntry != null;
    }

    @Override
    public InputStream next() throws IOException {
        if(!hasNext()) {
            throw new NoSuchElementException();
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // This reads only to the end of the current entry, because ZipInputStream reports end of
        // stream at each entry boundary.
        zipStream.transferTo(buffer);
        zipStream.closeEntry();
        nextEntry = zipStream.getNextEntry();
        return new ByteArrayInputStream(buffer.toByteArray());
    }

}
