// Stand-in for ExoPlayer 2.x's TrackSelection, because ExoPlayer is not served here. Only the types in use.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    interface Factory {
    }
}
