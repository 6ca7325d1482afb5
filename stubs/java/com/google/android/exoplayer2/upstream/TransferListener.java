// Stand-in for ExoPlayer 2.x's TransferListener, because ExoPlayer is not served here. Only the type is in use.
package com.google.android.exoplayer2.upstream;

public interface TransferListener {
}
