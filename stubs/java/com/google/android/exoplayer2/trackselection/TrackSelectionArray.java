// Stand-in for ExoPlayer 2.x's TrackSelectionArray, because ExoPlayer is not served here. Only the type is in use.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
