/*
 * Tests push registration by starting the main activity through AppHost, waiting for a config
 * view's rows to be stored, and tapping the PUSH_ENABLED toggle in the settings tab. Each test
 * then inspects the posts that host.backend recorded on the "/push" path. nextPush(i) waits until
 * more than i such posts exist and returns the i-th one, so the indexes count push posts in the
 * order they were sent during the test. The activity controller is kept in a field so a test can
 * move the activity through pause and stop. clickSetting is static because ScreenTrackingTest
 * reuses it. Each test gets its own AppHost, which is closed afterwards.
 */
package com.pelrivo.android.hitradion1.library.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TabHost;

import com.google.firebase.messaging.RemoteMessage;
import com.pelrivo.android.hitradion1.library.AppHost;
import com.pelrivo.android.hitradion1.library.Application;
import com.pelrivo.android.hitradion1.library.activity.MainActivity;
import com.pelrivo.android.library.data.ConfigDataObject;
import com.pelrivo.android.library.playservices.messaging.Registration;
import com.pelrivo.stubs.backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    private AppHost host;
    /**
     * Set by startAndSyncConfig; a test drives the started activity's lifecycle through it.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void pushOnPostsTheTokenToTheConfiguredUrlAndAgainWhenTheTokenChanges() {
        MainActivity activity = startAndSyncConfig("config_pushurl");
        clickSetting(activity, "PUSH_ENABLED");
        Backend.Post post = nextPush(0);
        // The posted pushkey must equal the registration id the app stored, and the device key
        // must not be empty; avc, reg_main and debug are expected as "1", "1" and "0".
        assertEquals(Registration.getRegistrationId(host.app), post.fields.get("pushkey"));
        assertFalse(post.fields.get("pushkey").isEmpty());
        assertFalse(post.fields.get("devkey").isEmpty());
        assertEquals("1", post.fields.get("avc"));
        assertEquals("1", post.fields.get("reg_main"));
        assertEquals("0", post.fields.get("debug"));

        // the host hands the service a new token
        Robolectric.setupService(FcmIntentService.class).onNewToken("token-2");
        // The second push post (index 1) carries the new token but the same devkey as the first,
        // so the device key stays the same when the token changes.
        Backend.Post again = nextPush(1);
        assertEquals("token-2", again.fields.get("pushkey"));
        assertEquals(post.fields.get("devkey"), again.fields.get("devkey"));
        assertEquals("1", again.fields.get("reg_main"));
    }

    @Test
    public void pushOffPostsRegMainZeroAndMessagesBecomeNoNotification() {
        MainActivity activity = startAndSyncConfig("config_pushurl");
        clickSetting(activity, "PUSH_ENABLED");
        // The first post (index 0) is awaited before the toggle is switched off, so the post sent
        // on switching off is index 1.
        nextPush(0);
        clickSetting(activity, "PUSH_ENABLED");
        assertEquals("0", nextPush(1).fields.get("reg_main"));

        // With the activity paused and stopped, an incoming message must post no notification
        // while push is off, and the app sends a further post with reg_main "0" (index 2).
        main.pause().stop();
        Bundle data = new Bundle();
        data.putString("title", "Blitzer");
        data.putString("message", "A9 bei Ingolstadt");
        Robolectric.setupService(FcmIntentService.class).onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertEquals("0", nextPush(2).fields.get("reg_main"));
    }

    @Test
    public void noPushUrlSendsNothing() throws Exception {
        // The config feed is replaced by one holding a single ShareTxt row and no push URL, so the
        // sync is awaited on the "config_share" view instead of "config_pushurl".
        host.backend.setFeed("config", "", "{\"eof\":1,\"typ\":\"config\",\"subtyp\":\"\",\"ver\":\"1\",\"minver\":\"1\",\"data\":["
                + "{\"i\":\"6\",\"s\":\"6\",\"v\":\"1\",\"k1\":\"ShareTxt\",\"k2\":\"Ich höre gerade HITRADIO N1\"}]}");
        MainActivity activity = startAndSyncConfig("config_share");
        clickSetting(activity, "PUSH_ENABLED");
        // A non-empty registration id shows that the toggle ran the registration; only from this
        // point is the absence of posts meaningful.
        AppHost.until(() -> !Registration.getRegistrationId(host.app).isEmpty());
        // the registration runs on the AsyncTask queue: whatever is queued after it runs after it
        CountDownLatch done = new CountDownLatch(1);
        // A latch countdown queued on AsyncTask.SERIAL_EXECUTOR runs only after every task queued
        // before it, so once it fires (within 10 s) any push post would already be recorded.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertTrue(pushes().isEmpty());
    }

    /**
     * Waits until the data manager returns a non-null, non-empty list of config rows for the given
     * view; a null list counts as not yet synced.
     */
    private MainActivity startAndSyncConfig(String view) {
        main = host.startMain();
        AppHost.until(() -> {
            List<ConfigDataObject> rows = Application.getDataManager().getData("config", view, null, ConfigDataObject.class);
            return rows != null && !rows.isEmpty();
        });
        return main.get();
    }

    /** the app's process ends: the started activity goes through its lifecycle to the end (else it stays a message filter) */
    /** the user taps the toggle of a setting in the settings tab */
    static void clickSetting(MainActivity activity, String key) {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("settings");
        // Fragment "settings0" only exists and gets its view after the tab switch, so this waits
        // until a child tagged with the key is present before clicking it.
        AppHost.until(() -> {
            Fragment settings = activity.getSupportFragmentManager().findFragmentByTag("settings0");
            return settings != null && settings.getView() != null && settings.getView().findViewWithTag(key) != null;
        });
        ((View) activity.getSupportFragmentManager().findFragmentByTag("settings0").getView().findViewWithTag(key)).performClick();
        // Idling after the click lets the toggle's work posted to the main looper run before the
        // caller checks the posts.
        AppHost.idle();
    }

    /**
     * The index is zero-based among push posts only; this waits until pushes().size() > index
     * before reading that post.
     */
    private Backend.Post nextPush(int index) {
        AppHost.until(() -> pushes().size() > index);
        return pushes().get(index);
    }

    /**
     * Builds a new list on each call from all posts the backend recorded, keeping only those on
     * "/push" and keeping their order.
     */
    private List<Backend.Post> pushes() {
        List<Backend.Post> pushes = new ArrayList<Backend.Post>();
        for (Backend.Post post : host.backend.getPosts()) {
            if ("/push".equals(post.path)) {
                pushes.add(post);
            }
        }
        return pushes;
    }
}
