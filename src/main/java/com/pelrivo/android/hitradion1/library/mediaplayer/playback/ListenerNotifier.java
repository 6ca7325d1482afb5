/*
 * Static registry that maps listeners to the integer id of the playback session they follow. When
 * a session reports an event, notifyProgress and notifyCompletion walk the matching map and post
 * each callback whose id matches. The maps are static, so every session shares them, and the id is
 * what separates one session's listeners from another's.
 */
package com.pelrivo.android.hitradion1.library.mediaplayer.playback;

import android.os.Handler;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ListenerNotifier {
    private static final String TAG = "ListenerNotifier";
    /**
     * Each listener maps to a single session id, so one listener follows at most one session at a
     * time.
     */
    private static HashMap<ProgressListener, Integer> progressListeners = new HashMap<>();
    private static HashMap<CancelListener, Integer> cancelListeners = new HashMap<>();
    private static HashMap<CompletionListener, Integer> completionListeners = new HashMap<>();

    protected static void notifyProgress(final Integer id, final int position) {
        for (final Map.Entry<ProgressListener, Integer> entry : progressListeners.entrySet()) {
            // Ids are compared with equals, so boxed ids that differ in identity but not in value
            // still match.
            if (entry.getValue().equals(id)) {
                // A new Handler binds to the calling thread's Looper; the caller is
                // PlaybackSession.onProgress, which runs on the UI thread, so callbacks run later
                // on that thread.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            entry.getKey().onProgress(position);
                        } catch (Exception e) {
                            // An exception in one listener is logged and does not stop the others,
                            // because each runs in its own posted Runnable.
                            Log.w(TAG, e);
                        }
                    }
                });
            }
        }
    }

    protected static void notifyCompletion(final Integer id) {
        for (final Map.Entry<CompletionListener, Integer> entry : completionListeners.entrySet()) {
            if (entry.getValue().equals(id)) {
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            entry.getKey().onComplete();
                        } catch (Exception e) {
                            Log.w(TAG, e);
                        }
                    }
                });
            }
        }
    }




}
