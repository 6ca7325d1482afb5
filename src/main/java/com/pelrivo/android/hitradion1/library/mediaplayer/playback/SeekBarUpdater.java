/*
 * Shows a playback position and duration on a SeekBar and two time labels, posting the updates to
 * the bar's queue. A lock flag suppresses position refreshes while the bar is locked.
 */
package com.pelrivo.android.hitradion1.library.mediaplayer.playback;

import android.widget.SeekBar;
import android.widget.TextView;

import com.pelrivo.android.hitradion1.library.widget.util.TimeFormatter;

public class SeekBarUpdater {

    private static final String TAG = "SeekBarUpdater";

    private TextView currentTimeView;

    private TextView totalTimeView;

    private int position;

    private int duration;

    private SeekBar seekBar;

    public SeekBarUpdater(SeekBar seekBar, TextView currentTimeView, TextView totalTimeView) {
        this.seekBar = seekBar;
        this.currentTimeView = currentTimeView;
        this.totalTimeView = totalTimeView;
    }

    /**
     * While locked, the views are not refreshed.
     */
    private boolean seekLocked;

    private void refresh() {
        if (!seekLocked) {
            // The Runnable reads the fields when it runs, so the latest position and duration are
            // shown.
            seekBar.post(new Runnable() {
                @Override
                public void run() {
                    currentTimeView.setText(TimeFormatter.formatTime(position));
                    totalTimeView.setText(duration == 0 ? "--:--" : TimeFormatter.formatTime(duration));
                    seekBar.setMax(duration);
                    seekBar.setProgress(position);
                }
            });
        }
    }

    private void updateMax(final int max) {
        // Runs even while the bar is locked, so a new duration always reaches the bar's max.
        seekBar.post(new Runnable() {
            @Override
            public void run() {
                seekBar.setMax(max);
            }
        });
    }

    public void setDuration(int duration) {
        this.duration = duration;
        updateMax(duration);
        refresh();
    }

    public void setPosition(int position) {
        this.position = position;
        refresh();
    }

    public void setSeekLocked(boolean seekLocked) {
        // Changing the lock does not refresh on its own; values stored while locked show on the
        // next setPosition or setDuration call.
        this.seekLocked = seekLocked;
    }

}
