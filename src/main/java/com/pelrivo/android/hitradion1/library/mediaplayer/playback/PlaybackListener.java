/*
 * Combines progress, completion and cancellation callbacks into one listener for ProgressTask.
 */
package com.pelrivo.android.hitradion1.library.mediaplayer.playback;

public interface PlaybackListener extends CompletionListener, CancelListener, ProgressListener {}
