/*
 * Callback run when a ProgressTask counts past its max.
 */
package com.pelrivo.android.hitradion1.library.mediaplayer.playback;

public interface CompletionListener {

    public void onComplete();

}
