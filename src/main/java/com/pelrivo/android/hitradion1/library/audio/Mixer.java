package com.pelrivo.android.hitradion1.library.audio;

/**
 * Adjust the mixer (volume and balance)
 */
public interface Mixer extends Adjustable {
    /**
     * Get the current position of this mixer
     * @return the position in seconds
     */
    int getPosition();

    /**
     * Get the duration of this mixer
     * @return the duration in seconds
     */
    int getDuration();
}
