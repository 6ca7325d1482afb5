// Stand-in for ExoPlayer 2.x's DefaultTrackSelector, because ExoPlayer is not served here.
// Nothing is rendered here, so there are no tracks to select.
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector extends TrackSelector {

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
