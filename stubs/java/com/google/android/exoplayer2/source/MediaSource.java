// Stand-in for ExoPlayer 2.x's MediaSource, because ExoPlayer is not served here.
// The real source hands media periods to the player; this one only names what the stand-in player reads.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public interface MediaSource {

    /** Stand-in member: the URI of the media. */
    Uri getUri();

    /** Stand-in member: the factory of the data sources that load the media. */
    DataSource.Factory getDataSourceFactory();
}
