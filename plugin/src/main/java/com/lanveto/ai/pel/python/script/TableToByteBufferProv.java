/*
 * Streams a table as Arrow-encoded byte buffers. The writer writes batches into an intermediate
 * chunked stream with 64 KiB chunks, and next() hands out those filled chunks one at a time.
 * hasNext stays true while chunks are still queued or the writer has more batches.
 */
package com.lanveto.ai.pel.python.script;

import com.solrevex.belt.table.Table;
import com.solrevex.beltarrowconverter.BeltToArrowWriter;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Provides a table as a sequence of Arrow encoded byte buffers.
 */
public class TableToByteBufferProv implements ResourceProvider<ByteBuffer, IOException> {
    /**
     * The buffer size used by the resource provider
     */
    private static final int BUFFER_SIZE = 64 * 1024;
    private final BeltToArrowWriter beltToArrowWriter;
    private final ChunkedByteBufferOutputStream intermediateOut = new ChunkedByteBufferOutputStream(BUFFER_SIZE);

    public TableToByteBufferProv(Table table) {
        this.beltToArrowWriter = new BeltToArrowWriter(intermediateOut, table, Integer.MAX_VALUE,
                4194304L);
    }

    @Override
    public boolean hasNext() {
        return !intermediateOut.getFilledChunks().isEmpty() || beltToArrowWriter.hasNext();
    }

    @Override
    public ByteBuffer next() throws IOException {
        // A new batch is written only once every queued chunk has been handed out, so the buffers
        // leave in the order they were written.
        if (intermediateOut.getFilledChunks().isEmpty()) {
            beltToArrowWriter.writeNextBatch();
            intermediateOut.flush();
        }
        return intermediateOut.getFilledChunks().poll();
    }

    @Override
    public void close() {
        beltToArrowWriter.close();
    }
}
