/*
 * Drives the main screen through the AppHost helper. Each test starts MainActivity against the
 * backend's feeds, then acts on views, key events, intents or connectivity broadcasts, and asserts
 * what the screen shows. Tab state is read through the TabHost by tag. Work the activity posts is
 * run with AppHost.idle or AppHost.until before each assertion, so assertions must follow those
 * calls and not come before them.
 */
package com.pelrivo.android.hitradion1.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.pelrivo.android.hitradion1.library.AppHost;
import com.pelrivo.android.hitradion1.library.R;
import com.pelrivo.android.library.util.ImageDownloader;
import com.pelrivo.android.library.util.Preferences;
import com.pelrivo.stubs.backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.CountDownLatch;

/** The main screen: its tabs from the backend, the header, back, deep links, the tracking opt-in, the network alert. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Builds a space-separated list of tab tags in widget order, such as "player traffic". It gets
     * each tag by selecting each tab in turn, because the TabHost only reports the tag of the
     * current tab.
     */
    private static String tabs(MainActivity main) {
        TabHost tabHost = main.findViewById(android.R.id.tabhost);
        String current = tabHost.getCurrentTabTag();
        StringBuilder tags = new StringBuilder();
        for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
            tabHost.setCurrentTab(i);
            tags.append(tabHost.getCurrentTabTag()).append(' ');
        }
        // Selecting tabs changes what the screen shows, so the tab that was current before the
        // walk is selected again. Otherwise callers would find the last tab selected.
        tabHost.setCurrentTabByTag(current);
        return tags.toString().trim();
    }

    /**
     * Sends a full press as a down event followed by an up event, then runs the main looper so
     * that any work posted by the back handling is finished before the caller asserts.
     */
    private static void back(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHost.idle();
    }

    @Test
    public void tabsOfKnownKindsComeFromTheBackendWithTheirIcons() {
        // startMain returns only when the service is bound, there is more than one tab and every
        // tab icon is on disk, so the tab list below is final.
        MainActivity main = host.startMain().get();
        // "datenschutz" is of no known kind and gets no tab
        assertEquals("player traffic weather streaker reporter webview settings imprint region", tabs(main));
        // The icon URL maps to a file through ImageDownloader.getFile; an existing file means the
        // download finished.
        assertTrue(ImageDownloader.getFile(main, Backend.BASE_URL + "/img/tab_streaker_active.png").exists());
        TabWidget widget = main.findViewById(android.R.id.tabs);
        // In the asserted order, index 3 is the streaker tab. Its view carries the tab's title as
        // its content description.
        assertEquals("News", widget.getChildTabViewAt(3).getContentDescription());
    }

    @Test
    public void tabsWaitingForTheirIconsAreShownAndRebuiltWhenTheIconsArrive() throws Exception {
        // Holds the /slow/ handler until the latch is released, so one icon download stays pending
        // for as long as the test needs.
        CountDownLatch release = new CountDownLatch(1);
        byte[] png = java.util.Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
        // The handler blocks the backend's request thread on the latch and only then answers with
        // the PNG bytes.
        host.backend.addHandler("/slow/", exchange -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the thread can still see the interruption; the
                // handler then answers anyway.
                Thread.currentThread().interrupt();
            }
            Backend.respond(exchange, 200, "image/png", png);
        });
        // A tabconfig feed with one traffic tab, whose two icons come from /img/ and /slow/. The
        // /slow/ icon cannot arrive until release is counted down.
        host.backend.setFeed("tabconfig", "", "{\"eof\":1,\"typ\":\"tabconfig\",\"ver\":\"1\",\"minver\":\"1\",\"data\":["
                + "{\"i\":\"1\",\"s\":\"1\",\"v\":\"1\",\"k1\":\"traffic\",\"k2\":\"traffic\",\"d\":\"{\\\"title\\\":\\\"Verkehr\\\","
                + "\\\"tabpic\\\":\\\"" + Backend.BASE_URL + "/img/t.png\\\",\\\"tabpica\\\":\\\"" + Backend.BASE_URL + "/slow/t.png\\\"}\"}]}");
        // launch is used rather than startMain, because startMain waits for every icon file, and
        // here that would only time out while the latch is closed.
        MainActivity main = host.launch(new Intent(host.app, MainActivity.class)).get();
        // Waits until the tab content view exists and the tabs are built. The player tab comes
        // first even though the feed has no entry for it.
        AppHost.until(() -> main.findViewById(R.id.realtabcontent) != null && "player traffic".equals(tabs(main)));
        String slowIcon = Backend.BASE_URL + "/slow/t.png";
        assertEquals("player traffic", tabs(main));
        // The tab is already shown while one of its icons is still missing.
        assertFalse(ImageDownloader.getFile(main, slowIcon).exists());
        release.countDown();
        AppHost.until(() -> ImageDownloader.getFile(main, slowIcon).exists());
        // After the icon arrives the tabs are rebuilt, and the tag list stays the same.
        assertEquals("player traffic", tabs(main));
    }

    @Test
    public void changedTabConfigRebuildsTheTabs() {
        ActivityController<MainActivity> main = host.startMain();
        // Version "2" of the feed lists settings before traffic and drops the other entries, so
        // the expected tab list shrinks and its order changes.
        host.backend.setFeed("tabconfig", "", "{\"eof\":1,\"typ\":\"tabconfig\",\"ver\":\"2\",\"minver\":\"2\",\"data\":["
                + "{\"i\":\"6\",\"s\":\"1\",\"v\":\"2\",\"k1\":\"settings\",\"k2\":\"settings\",\"d\":\"{\\\"title\\\":\\\"Einstellungen\\\"}\"},"
                + "{\"i\":\"1\",\"s\":\"2\",\"v\":\"2\",\"k1\":\"traffic\",\"k2\":\"traffic\"}]}");
        // A pause and resume is what makes the running activity pick up the changed feed; without
        // it the old tabs would stay.
        main.pause().resume();
        AppHost.until(() -> "player settings traffic".equals(tabs(main.get())));
    }

    @Test
    public void headerShowsTheStatusTextOfTheTabsThatHaveOne() {
        MainActivity main = host.startMain().get();
        TabHost tabHost = main.findViewById(android.R.id.tabhost);
        tabHost.setCurrentTabByTag("settings");
        AppHost.idle();
        // The settings tab has a status text, so the header is shown with that tab's string.
        assertEquals(View.VISIBLE, main.findViewById(R.id.header).getVisibility());
        assertEquals(main.getString(R.string.header_settings), ((TextView) main.findViewById(R.id.header_text_title)).getText().toString());
        tabHost.setCurrentTabByTag("traffic");
        AppHost.idle();
        // Traffic has no status text, so the header is hidden completely (GONE), not just left
        // empty.
        assertEquals(View.GONE, main.findViewById(R.id.header).getVisibility());
    }

    @Test
    public void backClosesTheOpenPromoPageThenGoesToThePlayerThenLeaves() {
        MainActivity main = host.startMain().get();
        TabHost tabHost = main.findViewById(android.R.id.tabhost);
        tabHost.setCurrentTabByTag("traffic");
        AppHost.idle();
        // Back on any tab other than the player switches to the player and does not leave the app.
        back(main);
        assertEquals("player", tabHost.getCurrentTabTag());
        assertFalse(main.isFinishing());

        // The promo image is shown only after it loads, so the test waits for it instead of
        // asserting at once.
        AppHost.until(() -> main.findViewById(R.id.fragment_player_promo_image).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.fragment_player_promo_image).performClick();
        WebView promoPage = main.findViewById(R.id.player_ad);
        assertEquals(View.VISIBLE, promoPage.getVisibility());
        // While the promo page is open, back only closes that page.
        back(main);
        assertEquals(View.GONE, promoPage.getVisibility());
        assertFalse(main.isFinishing());

        // On the player tab with nothing open, back finishes the activity.
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void deepLinkOpensItsTabOnStartAndInTheRunningApp() {
        // A second activity is started for the link while the first keeps running. The host tracks
        // both, so close ends both.
        ActivityController<MainActivity> running = host.startMain();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("hitradion1://open/streaker"));
        MainActivity main = host.startMain(link).get();
        assertEquals("streaker", ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTabTag());

        // A link sent to the running activity arrives through newIntent, and idle lets the tab
        // switch run.
        running.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("hitradion1://open/traffic")));
        AppHost.idle();
        assertEquals("traffic", ((TabHost) running.get().findViewById(android.R.id.tabhost)).getCurrentTabTag());
    }

    @Test
    public void trackingOptInIsShownUntilAcceptedOrClosed() {
        MainActivity main = host.startMain().get();
        View optIn = main.findViewById(R.id.customviewTracking);
        assertEquals(View.VISIBLE, optIn.getVisibility());
        // The link loads the privacy page into the opt-in's own WebView, not into a separate
        // screen.
        main.findViewById(R.id.tracking_link).performClick();
        assertEquals(Backend.BASE_URL + "/web/privacy.html", shadowOf((WebView) main.findViewById(R.id.webviewTracking)).getLastLoadedUrl());
        main.findViewById(R.id.dialog_tracking_btn).performClick();
        assertEquals(View.GONE, optIn.getVisibility());
        // The default of true means a missing key fails the assertion, so accepting must store
        // false.
        assertFalse(Preferences.getBoolean(main, "DISABLE_TRACKING", true));

        // A new main screen reads the stored choice and keeps the opt-in hidden.
        main = host.startMain().get();
        assertEquals(View.GONE, main.findViewById(R.id.customviewTracking).getVisibility());
        // Clears the stored opt-in flag once the check is done.
        Preferences.putString(main, "SHOW_TRACKING_OPT_IN", null);
    }

    @Test
    public void closingTheTrackingOptInDisablesTracking() {
        MainActivity main = host.startMain().get();
        main.findViewById(R.id.close_custom_view_tracking).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.customviewTracking).getVisibility());
        // Closing the opt-in without accepting stores DISABLE_TRACKING as true.
        assertTrue(Preferences.getBoolean(main, "DISABLE_TRACKING"));
        // With a default of true, this passes only if SHOW_TRACKING_OPT_IN is stored as false.
        assertFalse(Preferences.getBoolean(main, "SHOW_TRACKING_OPT_IN", true));
    }

    @Test
    public void losingTheNetworkShowsTheNoConnectionAlert() {
        MainActivity main = host.startMain().get();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection. The broadcast makes the activity's receiver
        // check the network again.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle();
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(main.getString(R.string.alert_title_no_connection), alert.getTitle().toString());
    }

    @Test
    public void pausedMainIsNotToldOfTheNetworkUntilResumed() {
        ActivityController<MainActivity> main = host.startMain();
        ConnectivityManager connectivity = (ConnectivityManager) main.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the paused check.
        NetworkInfo mobile = connectivity.getActiveNetworkInfo();
        main.pause();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle();
        // No alert while paused, because the broadcast was sent while the activity was not
        // resumed.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // After resuming, the connection is restored and then lost again. The alert is therefore
        // expected from a loss seen while the activity is resumed.
        main.resume();
        shadowOf(connectivity).setActiveNetworkInfo(mobile);
        main.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        main.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle();
        assertEquals(main.get().getString(R.string.alert_title_no_connection),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
