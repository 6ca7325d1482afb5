// Stand-in for ExoPlayer 2.x's TrackSelector, because ExoPlayer is not served here. Only the type is in use.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
