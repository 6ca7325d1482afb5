// Stand-in for ExoPlayer 2.x's AdaptiveTrackSelection, because ExoPlayer is not served here.
// Nothing is rendered here, so there are no tracks to select.
package com.google.android.exoplayer2.trackselection;

public final class AdaptiveTrackSelection implements TrackSelection {

    private AdaptiveTrackSelection() {
    }

    public static final class Factory implements TrackSelection.Factory {
    }
}
