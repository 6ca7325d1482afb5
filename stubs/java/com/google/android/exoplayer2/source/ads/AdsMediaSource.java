// Stand-in for ExoPlayer 2.x's AdsMediaSource, because ExoPlayer is not served here.
// No ad service is reachable here (and the app sets no ad tag), so it plays its content source.
package com.google.android.exoplayer2.source.ads;

import android.net.Uri;
import android.view.ViewGroup;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class AdsMediaSource implements MediaSource {

    /** Creates the media sources of the ads. */
    public interface MediaSourceFactory {

        MediaSource createMediaSource(Uri uri);

        int[] getSupportedTypes();
    }

    private final MediaSource contentMediaSource;

    public AdsMediaSource(MediaSource contentMediaSource, MediaSourceFactory adMediaSourceFactory, AdsLoader adsLoader,
                          ViewGroup adUiViewGroup) {
        // The ad factory, loader and view group are dropped, unlike ExoPlayer, which loads ads
        // through them.
        this.contentMediaSource = contentMediaSource;
    }

    @Override
    public Uri getUri() {
        return contentMediaSource.getUri();
    }

    @Override
    public DataSource.Factory getDataSourceFactory() {
        return contentMediaSource.getDataSourceFactory();
    }
}
