// Stand-in for ExoPlayer 2.x's TrackGroupArray, because ExoPlayer is not served here. Only the type is in use.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
