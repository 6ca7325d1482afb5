/*
 * Shows a playback position and duration on a ProgressBar and two time labels. The setters store
 * the value and post the UI work to the bar's message queue, so they can be called from any
 * thread.
 */
package com.pelrivo.android.hitradion1.library.mediaplayer.playback;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelrivo.android.hitradion1.library.widget.util.TimeFormatter;

public class ProgressBarUpdater {

    private static final String TAG = "ProgressBarUpdater";

    private TextView currentTimeView;

    private TextView totalTimeView;

    private int position;

    private int duration;

    private ProgressBar progressBar;

    public ProgressBarUpdater(ProgressBar progressBar, TextView currentTimeView, TextView totalTimeView) {
        this.progressBar = progressBar;
        this.currentTimeView = currentTimeView;
        this.totalTimeView = totalTimeView;
    }

    private void refresh() {
        // The Runnable reads the position and duration fields when it runs, not when it was
        // posted, so several quick updates show the latest values.
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                currentTimeView.setText(TimeFormatter.formatTime(position));
                // A duration of 0 is shown as "--:--" instead of a formatted time.
                totalTimeView.setText(duration == 0 ? "--:--" : TimeFormatter.formatTime(duration));
                // The max is set before the progress, so the new position is not clamped to an
                // old, smaller max.
                progressBar.setMax(duration);
                progressBar.setProgress(position);
            }
        });
    }

    private void updateMax(final int max) {
        progressBar.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setMax(max);
            }
        });
    }

    public void setDuration(int duration) {
        this.duration = duration;
        // The max is posted separately before the full refresh.
        updateMax(duration);
        refresh();
    }

    public void setPosition(int position) {
        this.position = position;
        refresh();
    }

}
