/*
 * Holds a context and session id for reporting elapsed playback seconds. PlaybackSession creates a
 * fresh instance with create() for each report.
 */
package com.pelrivo.android.hitradion1.library.mediaplayer.playback;

import android.content.Context;

public class StatsReporter {

    private static final String TAG = "StatsReporter";

    private boolean enabled = true;

    private final int id;

    private final Context context;

    private StatsReporter(Context context, int id) {

        this.context = context;
        this.id = id;
    }

    public static StatsReporter create(Context context, int id) {
        // Returns a new instance on every call; no instance is cached.
        return new StatsReporter(context, id);
    }

    /**
     * Does nothing.
     *
     * @param progress elapsed time in seconds
     */
    public void onReport(final int progress) {
    }

}
