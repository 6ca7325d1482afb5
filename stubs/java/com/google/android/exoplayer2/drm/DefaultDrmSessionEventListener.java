// Stand-in for ExoPlayer 2.x's DefaultDrmSessionEventListener, because ExoPlayer is not served here.
// Only the callbacks in use; nothing here plays protected content, so nothing calls them.
package com.google.android.exoplayer2.drm;

public interface DefaultDrmSessionEventListener {

    void onDrmSessionManagerError(Exception error);

    void onDrmKeysRestored();

    void onDrmKeysRemoved();
}
