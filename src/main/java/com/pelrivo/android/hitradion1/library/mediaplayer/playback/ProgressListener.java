/*
 * Receives each new position as ProgressTask counts it up.
 */
package com.pelrivo.android.hitradion1.library.mediaplayer.playback;

public interface ProgressListener {

    public void onProgress(int position);

}
