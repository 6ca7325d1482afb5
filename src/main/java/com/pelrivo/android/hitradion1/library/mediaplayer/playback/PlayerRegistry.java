/*
 * Keeps one PlaybackSession per integer id and counts playback position for it. On start a session
 * seeds a ProgressTask with its position and max. The task calls back through onProgress,
 * onComplete or onCancel. The session stores the position, forwards it to the ListenerNotifier
 * listeners with the same id and refreshes its seek bar and progress bar updaters. When the task
 * ends, it hands the position to StatsReporter.
 */
package com.pelrivo.android.hitradion1.library.mediaplayer.playback;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.HashMap;

public class PlayerRegistry extends ListenerNotifier {

    private static final String TAG = "PlayerRegistry";

    private static HashMap<Integer, PlaybackSession> sessions = new HashMap<>();

    /**
     * Creates the session lazily on the first request for an id and returns the cached one
     * afterwards; the context from that first call stays with the session.
     */
    public static PlaybackSession get(Context context, Integer id) {
        if (!sessions.containsKey(id)) {
            sessions.put(id, new PlaybackSession(context, id));
        }
        return sessions.get(id);
    }

    public static class PlaybackSession implements PlaybackListener {
        private final Context context;

        private ProgressBarUpdater progressBarUpdater;

        private SeekBarUpdater seekBarUpdater;

        private final Integer id;

        private ProgressTask progressTask;

        /**
         * Position and max are kept here as well as in the task, so they survive stop and are used
         * to seed the next task.
         */
        private Integer position = 0;

        private Integer max = 0;

        PlaybackSession(Context context, Integer id) {
            this.context = context;
            this.id = id;
        }

        public void setPosition(Integer position) {
            this.position = position;
            if (progressTask != null) {
                // A running task continues counting from the new position.
                progressTask.setPosition(position);
            }
            refreshViews();
        }

        public void seekBy(Integer offset) {
            if (progressTask != null) {
                // Only works while a task runs, and builds on the task's live position; for
                // example, at 30 with offset -10 the position becomes 20.
                position = progressTask.getPosition() + offset;
                progressTask.setPosition(position);
                refreshViews();
            }
        }

        public void setMax(Integer max) {
            this.max = max;
            // Only the views receive the new max; a task that is already running keeps the max it
            // was started with.
            updateDuration();
        }

        /**
         * Reports the position reached in this session.
         */
        public void save() {
            StatsReporter.create(context, id).onReport(this.position);
        }

        public void start() {
            /*
             * avoid starting the progress task if it
             * is already running, just unlock the seek bar.
             */
            if (progressTask == null) {
                // A new task starts from the session's stored position and max, so playback
                // resumes where it last stood.
                progressTask = new ProgressTask();
                progressTask.setListener(this);
                progressTask.setPosition(position);
                progressTask.setMax(max);
                // The thread-pool executor lets this task run alongside other AsyncTasks instead
                // of waiting on the default serial executor.
                progressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                unlockSeekBar();
            }
        }

        public void stop() {
            if (progressTask != null) {
                // Cancelling with interruption wakes the task from its sleep; the task's
                // onCancelled then calls onCancel here, which reports the position.
                progressTask.cancel(true);
                progressTask = null;
            } else {
                Log.v(TAG, "task for id: '" + id + "' is not active");
            }
        }

        @Override
        public void onProgress(int position) {
            this.position = position;
            notifyProgress(id, position);
            refreshViews();
        }

        @Override
        public void onComplete() {
            // Clearing the task lets the next start() create a fresh one instead of only unlocking
            // the seek bar.
            progressTask = null;
            StatsReporter.create(context, id).onReport(this.position);
            notifyCompletion(id);
            refreshViews();
            updateDuration();
        }

        @Override
        public void onCancel() {
            progressTask = null;
            StatsReporter.create(context, id).onReport(this.position);
            refreshViews();
            updateDuration();
        }

        /**
         * Each updater is optional and checked for null; an exception from either is logged so a
         * tick does not fail.
         */
        private void refreshViews() {
            try {
                if (seekBarUpdater != null) {
                    seekBarUpdater.setPosition(position);
                }
                if (progressBarUpdater != null) {
                    progressBarUpdater.setPosition(position);
                }
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }

        private void unlockSeekBar() {
            try {
                if (seekBarUpdater != null) {
                    seekBarUpdater.setSeekLocked(false);
                }
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }

        private void updateDuration() {
            try {
                if (seekBarUpdater != null) {
                    seekBarUpdater.setDuration(max);
                }
                if (progressBarUpdater != null) {
                    progressBarUpdater.setDuration(max);
                }
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }
    }
}
