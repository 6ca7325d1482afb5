/*
 * Tests how push messages reach the user. The app first runs in front with push enabled; each
 * message is then handed to FcmIntentService on a worker thread. When the activity is stopped, the
 * message becomes a notification whose intent is delivered back to the running MainActivity. When
 * the activity is in front, the message becomes an in-app dialog. The message's tablink decides
 * which tab ends up selected.
 */
package com.pelrivo.android.hitradion1.library.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.google.firebase.messaging.RemoteMessage;
import com.pelrivo.android.hitradion1.library.AppHost;
import com.pelrivo.android.hitradion1.library.activity.MainActivity;
import com.pelrivo.android.library.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    private AppHost host;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Push is enabled before the main screen starts, so the first screen already runs with it
        // on.
        Preferences.putBoolean(host.app, "PUSH_ENABLED", true);
        main = host.startMain();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void messageWhileAwayIsANotificationThatOpensTheAppOnItsTab() throws Exception {
        // Stopping the activity puts the app in the background, which is the case where a
        // notification is posted.
        main.pause().stop();
        deliver("Stau", "A9 gesperrt", "traffic");

        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        // The notification must name a channel that exists on the manager.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertEquals("Stau", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("A9 gesperrt", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The pending intent's saved intent shows what a tap would open: MainActivity.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());

        // the user taps it: the running (singleTop) MainActivity gets the intent
        main.newIntent(opens).restart().resume();
        // Runs the handling of the new intent, which shows the message as a dialog and switches to
        // the tablink's tab without waiting for OK.
        AppHost.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("A9 gesperrt", shadowOf(dialog).getMessage().toString());
        assertEquals("traffic", tabHost().getCurrentTabTag());
    }

    @Test
    public void messageInFrontIsShownInAppAndOkOpensItsTab() throws Exception {
        deliver("Wetter", "Gewitter im Anflug", "weather");

        // While the app is in front, no notification is posted.
        assertTrue(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Gewitter im Anflug", shadowOf(dialog).getMessage().toString());
        // The tab stays on the player until the user confirms the dialog.
        assertEquals("player", tabHost().getCurrentTabTag());
        // OK opens the tab named by tablink.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("weather", tabHost().getCurrentTabTag());
    }

    @Test
    public void messageWithoutTablinkOnlyShowsTheText() throws Exception {
        deliver("Hallo", "Nur ein Gruß", null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Nur ein Gruß", shadowOf(dialog).getMessage().toString());
        // Without a tablink the dialog has no second button, only OK.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // OK then leaves the current tab unchanged.
        assertEquals("player", tabHost().getCurrentTabTag());

        // the same message opened from a notification
        main.pause().stop();
        // The same message is sent again with the app in the background, so this time it arrives
        // as a notification.
        deliver("Hallo", "Nur ein Gruß", null);
        Notification notification = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        main.newIntent(shadowOf(notification.contentIntent).getSavedIntent()).restart().resume();
        AppHost.idle();
        AlertDialog opened = ShadowAlertDialog.getLatestAlertDialog();
        // Opening the notification shows a new dialog, not the earlier one, and the tab still does
        // not change.
        assertTrue(opened != dialog && opened.isShowing());
        assertEquals("player", tabHost().getCurrentTabTag());
    }

    /** the host's part: Firebase hands the message to the service on a worker thread */
    private void deliver(String title, String message, String tablink) throws Exception {
        // The bundle uses the same keys a push payload would carry: title, message and tablink.
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("message", message);
        // A null tablink leaves the key out entirely, so the service sees a message without one.
        if (tablink != null) {
            data.putString("tablink", tablink);
        }
        FcmIntentService service = Robolectric.setupService(FcmIntentService.class);
        // onMessageReceived runs off the main thread. join waits for it, and idle then runs
        // whatever it posted to the main looper.
        Thread firebase = new Thread(() -> service.onMessageReceived(new RemoteMessage(data)));
        firebase.start();
        firebase.join();
        AppHost.idle();
    }

    private TabHost tabHost() {
        // The tab host is looked up on every call, so it always comes from the controller's
        // current activity.
        return (TabHost) main.get().findViewById(android.R.id.tabhost);
    }
}
