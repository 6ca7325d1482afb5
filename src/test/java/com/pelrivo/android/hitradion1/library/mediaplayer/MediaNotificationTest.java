/*
 * Tests the media notification with id 1 that is posted while a stream plays, read through the
 * NotificationManager shadow. Playback starts by clicking the player control in fragment
 * "player0". action() returns the title of the notification's single action, or null, and the
 * waits compare it with "Stop" and "Play". The player is driven by sending the action's
 * PendingIntent or by broadcasting "mediaplayer.pause" addressed to MediaActionReceiver, then
 * idling.
 */
package com.pelrivo.android.hitradion1.library.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.pelrivo.android.hitradion1.library.AppHost;
import com.pelrivo.android.hitradion1.library.R;
import com.pelrivo.android.hitradion1.library.activity.MainActivity;
import com.pelrivo.android.hitradion1.library.mediaplayer.notification.receiver.MediaActionReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The media notification of a playing stream and its actions. */
@RunWith(RobolectricTestRunner.class)
public class MediaNotificationTest {

    private AppHost host;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void notificationShowsThePlayingStreamAndItsActionsActOnThePlayer() throws Exception {
        MainActivity main = host.startMain().get();
        main.getSupportFragmentManager().findFragmentByTag("player0").getView()
                .findViewById(R.id.player_control_background).performClick();
        // The wait needs both playback and a notification already updated to show "Stop", since
        // the notification may lag behind the player.
        AppHost.until(() -> PlayerConnector.getPlayer().isPlaying() && "Stop".equals(action()));
        Notification shown = notification();
        assertEquals(host.app.getString(R.string.player_notification_title), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(host.app.getString(R.string.app_name), shown.extras.getString(Notification.EXTRA_TEXT));
        // The channel named by the notification must be registered with the NotificationManager.
        assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));
        Object session = shown.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION);
        assertNotNull(session);

        // The single action toggles playback: "Stop" pauses it, after which the same slot offers
        // "Play", which resumes it.
        shown.actions[0].actionIntent.send();
        AppHost.until(() -> !PlayerConnector.getPlayer().isActive() && "Play".equals(action()));
        assertEquals(session, notification().extras.getParcelable(Notification.EXTRA_MEDIA_SESSION)); // one session for all
        notification().actions[0].actionIntent.send();
        AppHost.until(() -> PlayerConnector.getPlayer().isPlaying());
        send("mediaplayer.pause");
        // runLooper lets at least one looper second pass, which the pause needs before the player
        // is inactive and the notification shows "Play".
        LiveRadioTest.runLooper(1, () -> !PlayerConnector.getPlayer().isActive() && "Play".equals(action()));

        // the user swipes the notification away: the system removes it and tells the app
        PendingIntent dismissed = notification().deleteIntent;
        notifications.cancel(1);
        dismissed.send();
        AppHost.idle();
        send("mediaplayer.pause"); // a later stop does not bring it back
        // One looper second passes so that a notification posted again by the pause would show up;
        // none must appear.
        LiveRadioTest.runLooper(1, () -> true);
        assertNull(notification());
    }

    private Notification notification() {
        return shadowOf(notifications).getNotification(1);
    }

    private String action() { // the one action shown
        Notification n = notification();
        // Null when there is no notification, no action array, or more or fewer than one action.
        return n == null || n.actions == null || n.actions.length != 1 ? null : n.actions[0].title.toString();
    }

    private void send(String action) {
        host.app.sendBroadcast(new Intent(action).setClass(host.app, MediaActionReceiver.class));
        AppHost.idle();
    }
}
