/*
 * Tests the sleep timer dialog opened from the player tab's sleep timer button. setUp starts the
 * main activity and takes PlayerFragment "player0". openDialog clicks the button and keeps
 * ShadowDialog's latest dialog in the dialog field, which text() reads from. alarm() returns the
 * next alarm scheduled on the AlarmManager shadow, or null when there is none; its triggerAtTime
 * shows when the timer fires, and sending its operation fires it. The countdown is observed by
 * sleeping real time and then idling the main looper by one second.
 */
package com.pelrivo.android.hitradion1.library.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.pelrivo.android.hitradion1.library.AppHost;
import com.pelrivo.android.hitradion1.library.R;
import com.pelrivo.android.hitradion1.library.fragment.PlayerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The sleep timer of the player tab: an alarm that stops the playback. */
@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {

    private AppHost host;
    private PlayerFragment player;
    private Dialog dialog;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        player = (PlayerFragment) host.startMain().get().getSupportFragmentManager().findFragmentByTag("player0");
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void timerStartsThePlaybackShowsTheTimeLeftAndStopsThePlaybackWhenItFires() throws Exception {
        openDialog();
        dialog.findViewById(R.id.btn_sleeptimer_confirm).performClick(); // the picker offers 0:15
        // Confirming the timer also starts playback.
        AppHost.until(() -> PlayerConnector.getPlayer().isPlaying());
        assertEquals("00:15:00", text(R.id.tv_sleeptimer_remaining_time));
        // The real sleep moves the wall clock past one second, and the idle lets one second of
        // looper time pass so the tick runs; the remaining time then reads 00:14:5x.
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // it ticks every second
        assertTrue(text(R.id.tv_sleeptimer_remaining_time).matches("00:14:5\\d"));

        // After the alarm fires, playback stops, the control is deselected, the dialog closes and
        // the icon is set back to the unselected drawable.
        alarm().operation.send(); // the alarm goes off
        AppHost.until(() -> !PlayerConnector.getPlayer().isActive());
        assertFalse(PlayerFragment.controlButton.isSelected());
        assertFalse(dialog.isShowing());
        assertEquals(R.drawable.icon_sleeptimer_unselected, shadowOf(PlayerFragment.sleeptimerIcon.getDrawable()).getCreatedFromResId());
        // A reopened dialog after the timer fired shows the inactive title and the time picker
        // again.
        openDialog();
        assertEquals(host.app.getString(R.string.sleeptimer_title_inactive), text(R.id.tv_sleeptimer_title));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.tp_sleeptimer).getVisibility());
    }

    @Test
    public void pausedTimerResumesWithTheTimeLeftAndStoppedTimerHasNoAlarm() throws Exception {
        openDialog();
        dialog.findViewById(R.id.btn_sleeptimer_confirm).performClick();
        // The first trigger time is the baseline; pausing removes the alarm, and restarting
        // schedules a new one later by the time spent paused.
        long firesAt = alarm().triggerAtTime;
        long pausedAt = System.currentTimeMillis();
        dialog.findViewById(R.id.tv_sleeptimer_pause).performClick();
        assertNull(alarm());
        assertEquals(host.app.getString(R.string.sleeptimer_restart), text(R.id.tv_sleeptimer_pause));
        Thread.sleep(1000);
        dialog.findViewById(R.id.tv_sleeptimer_pause).performClick();
        long later = alarm().triggerAtTime - firesAt; // by the pause, give or take the second cut off
        // The shift must be positive and no more than the real time that passed since the pause,
        // e.g. about 1000 ms for the sleep above.
        assertTrue(later + " ms", later > 0 && later <= System.currentTimeMillis() - pausedAt);

        dialog.findViewById(R.id.btn_sleeptimer_confirm).performClick(); // "stop"
        assertNull(alarm());
        assertEquals(host.app.getString(R.string.sleeptimer_title_inactive), text(R.id.tv_sleeptimer_title));
        assertTrue(PlayerConnector.getPlayer().isActive()); // the stream plays on
    }

    @Test
    public void dialogClosedByBackStopsItsCountdown() throws Exception {
        openDialog();
        dialog.findViewById(R.id.btn_sleeptimer_confirm).performClick();
        dialog.findViewById(R.id.btn_sleeptimer_cancel).performClick();
        openDialog(); // the active timer counts down in the dialog
        TextView remaining = dialog.findViewById(R.id.tv_sleeptimer_remaining_time);
        String shown = remaining.getText().toString();
        // Cancelling acts like back; after a second has passed in real time and in looper time,
        // the unchanged text shows that this dialog's countdown stopped.
        dialog.cancel(); // back
        Thread.sleep(1100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(shown, remaining.getText().toString());
    }

    private void openDialog() {
        player.getView().findViewById(R.id.player_sleeptimer).performClick();
        dialog = ShadowDialog.getLatestDialog();
    }

    private String text(int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        // Returns null when no alarm is scheduled, which the asserts after pausing and stopping
        // rely on.
        return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }
}
