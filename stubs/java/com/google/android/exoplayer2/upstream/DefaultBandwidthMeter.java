// Stand-in for ExoPlayer 2.x's DefaultBandwidthMeter, because ExoPlayer is not served here.
// Nothing adapts to the bandwidth here, so nothing is measured.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter {
}
