// Stand-in for ExoPlayer 2.x's DefaultDataSourceFactory, because ExoPlayer is not served here.
// The real DefaultDataSource also reads files, assets and content URIs; the streams here are HTTP only,
// so this hands out the base (HTTP) factory's data sources.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final DataSource.Factory baseDataSourceFactory;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this(context, null, new DefaultHttpDataSourceFactory(userAgent));
    }

    public DefaultDataSourceFactory(Context context, TransferListener listener, DataSource.Factory baseDataSourceFactory) {
        // The context and listener are ignored here; ExoPlayer's reports each transfer to the
        // listener.
        this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DataSource createDataSource() {
        return baseDataSourceFactory.createDataSource();
    }
}
