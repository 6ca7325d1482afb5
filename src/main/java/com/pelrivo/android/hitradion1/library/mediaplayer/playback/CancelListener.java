/*
 * Callback a PlaybackSession receives when its ProgressTask is cancelled.
 */
package com.pelrivo.android.hitradion1.library.mediaplayer.playback;

public interface CancelListener {

    public void onCancel();

}
