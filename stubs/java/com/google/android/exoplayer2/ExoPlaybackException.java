// Stand-in for ExoPlayer 2.x's ExoPlaybackException, because ExoPlayer is not served here.
package com.google.android.exoplayer2;

import java.io.IOException;

/** Thrown when a non-recoverable playback failure occurs; the cause is the source's error. */
public final class ExoPlaybackException extends Exception {

    private ExoPlaybackException(Throwable cause) {
        super(cause);
    }

    /**
     * No type is kept here, unlike ExoPlayer, which records TYPE_SOURCE.
     */
    public static ExoPlaybackException createForSource(IOException cause) {
        return new ExoPlaybackException(cause);
    }
}
