// Stand-in for ExoPlayer 2.x's VideoListener, because ExoPlayer is not served here.
// No video is rendered here, so the player never calls these.
package com.google.android.exoplayer2.video;

public interface VideoListener {

    default void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }

    default void onRenderedFirstFrame() {
    }
}
