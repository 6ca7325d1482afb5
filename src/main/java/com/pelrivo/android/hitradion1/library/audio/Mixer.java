package com.pelrivo.android.hitradion1.library.audio;

/**
 * Adjust the mixer (volume and balance)
 */
public interface Mixer extends Adjustable {

}
