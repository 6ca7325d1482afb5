// Stand-in for ExoPlayer 2.x's DataSource, because ExoPlayer is not served here. Only the members in use.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

/** A component from which streams of data can be read. */
public interface DataSource {

    interface Factory {

        DataSource createDataSource();
    }

    /** Opens the source; returns the number of bytes that can be read, or C.LENGTH_UNSET. */
    long open(DataSpec dataSpec) throws IOException;

    /** Reads up to readLength bytes; returns the number read, or C.RESULT_END_OF_INPUT at the end of the stream. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close() throws IOException;
}
