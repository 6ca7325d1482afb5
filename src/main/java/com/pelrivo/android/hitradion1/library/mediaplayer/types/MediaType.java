/*
 * Media kinds, each carrying a fixed integer code passed through the constructor.
 */
package com.pelrivo.android.hitradion1.library.mediaplayer.types;

public enum MediaType {
    UNSET(0), LIVE(1), AUDIO(2);

    private int code;

    MediaType(int code) {

        this.code = code;
    }

}
