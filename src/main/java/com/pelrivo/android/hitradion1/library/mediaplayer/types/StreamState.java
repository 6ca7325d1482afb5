/*
 * Stream playback states, each paired with a fixed integer code from 0 to 5 that the constructor
 * stores.
 */
package com.pelrivo.android.hitradion1.library.mediaplayer.types;

public enum StreamState {
    UNSET(0), STREAM_START(1), STREAM_STOP(2), STREAM_ERROR(3), STREAM_PAUSE(4), STREAM_IDEAL(5);

    private int code;

    StreamState(int code) {

        this.code = code;
    }
}
