/*
 * Checks ProgressBarUpdater and SeekBarUpdater on real views in a bare Activity. Each updater is
 * given a bar and two TextViews and is then set to duration 125 and position 61. The main looper
 * is idled before the asserts so that work the updaters posted to it has run. The bars must take
 * the numbers as max and progress, and the texts must read "01:01" for 61 and "02:05" for 125,
 * i.e. minutes and seconds.
 */
package com.pelrivo.android.hitradion1.library.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelrivo.android.hitradion1.library.mediaplayer.playback.ProgressBarUpdater;
import com.pelrivo.android.hitradion1.library.mediaplayer.playback.SeekBarUpdater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The position and duration of an item shown on a progress bar and a seek bar with their times. */
@RunWith(RobolectricTestRunner.class)
public class ProgressViewsTest {

    @Test
    public void progressAndSeekBarShowPositionAndDuration() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        SeekBar seekBar = new SeekBar(activity);
        // times[0] and times[1] belong to the progress bar and times[2] and times[3] to the seek
        // bar; in each pair the first shows the position and the second the duration.
        TextView[] times = {new TextView(activity), new TextView(activity), new TextView(activity), new TextView(activity)};
        layout.addView(progressBar);
        layout.addView(seekBar);
        for (TextView time : times) {
            layout.addView(time);
        }
        // The views are set as the content view so they are attached to a window before the
        // updaters act on them.
        activity.setContentView(layout);

        ProgressBarUpdater progress = new ProgressBarUpdater(progressBar, times[0], times[1]);
        progress.setDuration(125);
        progress.setPosition(61);
        SeekBarUpdater seek = new SeekBarUpdater(seekBar, times[2], times[3]);
        seek.setDuration(125);
        seek.setPosition(61);
        // Runs whatever the updaters posted to the main looper before the views are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(125, progressBar.getMax());
        assertEquals(61, progressBar.getProgress());
        assertEquals(125, seekBar.getMax());
        assertEquals(61, seekBar.getProgress());
        assertEquals("01:01", times[0].getText().toString());
        assertEquals("02:05", times[1].getText().toString());
        assertEquals("01:01", times[2].getText().toString());
        assertEquals("02:05", times[3].getText().toString());
    }
}
