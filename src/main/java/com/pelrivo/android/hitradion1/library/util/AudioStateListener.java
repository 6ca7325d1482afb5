/*
 * Callbacks that AudioRecorderPlayer fires when recording or playback starts or stops.
 */
package com.pelrivo.android.hitradion1.library.util;

public interface AudioStateListener {

    public void onRecordingStarted();
    public void onRecordingStopped();
    public void onPlaybackStarted();
    public void onPlaybackStopped();
}
