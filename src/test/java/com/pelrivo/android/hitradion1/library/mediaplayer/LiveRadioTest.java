/*
 * Tests the player tab against the backend's streams through the player singleton of
 * PlayerConnector. start() launches the main activity, takes PlayerFragment "player0" and waits
 * until the stream pager holds 7 pages; view and text read views from that fragment.
 * playing(stream) counts a stream as playing only when the player reports playing and the
 * service's media URL ends with "/stream/" plus the name, which is how the LQ or HQ choice is
 * observed. Network changes are simulated by setting the active NetworkInfo on the
 * ConnectivityManager shadow and broadcasting CONNECTIVITY_ACTION. runLooper is static because
 * MediaNotificationTest reuses it.
 */
package com.pelrivo.android.hitradion1.library.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelrivo.android.hitradion1.library.AppHost;
import com.pelrivo.android.hitradion1.library.R;
import com.pelrivo.android.hitradion1.library.activity.MainActivity;
import com.pelrivo.android.hitradion1.library.fragment.PlayerFragment;
import com.pelrivo.android.hitradion1.library.mediaplayer.view.StreamAdapter;
import com.pelrivo.android.library.util.Preferences;
import com.pelrivo.stubs.backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Live radio on the player tab: the streams of the backend played through the bound player service. */
@RunWith(RobolectricTestRunner.class)
public class LiveRadioTest {

    private AppHost host;
    private ActivityController<MainActivity> main;
    private PlayerFragment player;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void playsSwitchesAndStopsTheStreamOfThePager() {
        start();
        assertFalse(PlayerConnector.getPlayer().isActive()); // AUTO_START_STREAM is off
        assertEquals("HITRADIO N1", text(R.id.player_track_artist));
        List<Boolean> told = new ArrayList<>(); // what listeners of the stream are told: is it playing
        // The listener appends each isPlaying flag it receives, so the last entry shows the most
        // recent state reported to listeners.
        PlayerConnector.getPlayer().addStreamListener((item, isPlaying) -> told.add(isPlaying), null);

        view(R.id.player_control_background).performClick();
        AppHost.until(() -> playing("n1_lq.mp3")); // mobile network, HQ only in WLAN: the LQ stream
        assertTrue(PlayerFragment.controlButton.isSelected());
        assertTrue(told.get(told.size() - 1));

        // Swiping to page 3 only selects it: the artist text changes and the cover is requested
        // from the backend, but the stream starts only when the page is tapped.
        swipeTo(3);
        assertEquals("N1 Hits", text(R.id.player_track_artist));
        AppHost.until(() -> host.backend.getRequests().contains("/img/hits_cover.png"));
        tapPage("N1 Hits");
        AppHost.until(() -> playing("hits_lq.mp3"));
        // The tapped stream's key is stored as LAST_PLAYED_STREAM, which the preselection test
        // writes and reads back on the next start.
        assertEquals("hits", Preferences.getString(host.app, "LAST_PLAYED_STREAM"));

        view(R.id.player_control_background).performClick();
        AppHost.until(() -> !PlayerConnector.getPlayer().isActive());
        assertFalse(PlayerFragment.controlButton.isSelected());
    }

    @Test
    public void streamListShowsTheStoredStreams() {
        start();
        // The list is added to the player view so it gets laid out; the adapter reports 3 stored
        // streams, while the pager holds 7 pages.
        RecyclerView list = new RecyclerView(main.get());
        list.setLayoutManager(new LinearLayoutManager(main.get()));
        list.setAdapter(new StreamAdapter());
        ((ViewGroup) player.getView()).addView(list);
        AppHost.until(() -> list.getChildCount() > 0); // the stream items that fit, shown
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void lastPlayedStreamIsPreselectedAndStartsByItselfOnTheNextStart() throws Exception {
        start();
        // The activity is destroyed and the host closed before the preferences are written, so the
        // second AppHost starts with LAST_PLAYED_STREAM "party" and auto start on.
        main.pause().stop().destroy();
        host.close();
        Preferences.putString(host.app, "LAST_PLAYED_STREAM", "party");
        Preferences.putBoolean(host.app, "AUTO_START_STREAM", true);
        // the next start is a new process: the streams are stored, no service is bound yet
        PlayerConnector.getPlayer().setService(null);
        host = new AppHost();
        start();
        // The stored "party" stream is preselected as pager page 4.
        assertEquals(4, ((ViewPager) view(R.id.player_streams)).getCurrentItem());
        assertEquals("N1 Party", text(R.id.player_track_artist));
        AppHost.until(() -> playing("party_hq.mp3")); // party has no LQ stream
    }

    @Test
    public void failingStreamStopsAndGivesTheControlBack() throws Exception {
        start();
        // The backend is told to fail "n1_lq", the stream chosen on the mobile network, so the
        // click below starts a stream that cannot play.
        host.backend.failStream("n1_lq");
        view(R.id.player_control_background).performClick();
        assertTrue(PlayerFragment.controlButton.isSelected());
        // the service tries again ten times, 5 s apart, then gives up
        runLooper(120, () -> !PlayerConnector.getPlayer().isActive() && !PlayerFragment.controlButton.isSelected());
        assertTrue(PlayerFragment.controlButton.isEnabled());
    }

    @Test
    public void streamIsReloadedWhenTheNetworkComesBackAndItsUrlNoLongerFits() {
        start();
        view(R.id.player_control_background).performClick();
        AppHost.until(() -> playing("n1_lq.mp3"));

        network(null); // lost
        // Back on WLAN the HQ stream fits, so the stream is reloaded as n1_hq.
        network(ConnectivityManager.TYPE_WIFI);
        AppHost.until(() -> playing("n1_hq.mp3"));

        // With HQ also allowed on mobile, switching to mobile keeps n1_hq, and an unchanged
        // request count shows that no reload was requested.
        Preferences.putBoolean(host.app, "HQ_STREAM_ONLY_IN_WLAN", false);
        int requests = host.backend.getRequests().size();
        network(ConnectivityManager.TYPE_MOBILE); // HQ still fits
        AppHost.idle();
        assertTrue(playing("n1_hq.mp3"));
        assertEquals(requests, host.backend.getRequests().size());
    }

    @Test
    public void promoOpensItsLinkAndVolumeSliderFollowsAndSetsTheMusicVolume() throws Exception {
        start();
        View promo = view(R.id.fragment_player_promo_image);
        // The promo becomes visible once its data is loaded; clicking it loads the backend's
        // action page into the WebView player_ad.
        AppHost.until(() -> promo.getVisibility() == View.VISIBLE);
        promo.performClick();
        WebView page = (WebView) view(R.id.player_ad);
        assertEquals(Backend.BASE_URL + "/web/action.html", shadowOf(page).getLastLoadedUrl());

        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Setting the volume to a third of max, e.g. 5 of 15, should give slider progress 100*5/15
        // = 33 by integer division; one looper second passes first so the slider can pick up the
        // change.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, max / 3, 0);
        runLooper(1, () -> true);
        SeekBar volume = (SeekBar) view(R.id.player_volume_control);
        assertEquals(100 * (max / 3) / max, volume.getProgress());

        view(R.id.player_speaker).performClick(); // shows the slider
        AppHost.idle();
        long t = SystemClock.uptimeMillis();
        // A down and an up at 80% of the width move the progress above 50; the music volume then
        // becomes ceil(max*progress/100), e.g. max 15 and progress 80 give 12.
        volume.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, volume.getWidth() * 0.8f, 1, 0));
        volume.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, volume.getWidth() * 0.8f, 1, 0));
        assertTrue(volume.getProgress() > 50);
        assertEquals((int) Math.ceil(max * volume.getProgress() / 100f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private void start() {
        main = host.startMain();
        player = (PlayerFragment) main.get().getSupportFragmentManager().findFragmentByTag("player0");
        // Waiting for 7 pages ensures the streams are loaded before any test touches the pager;
        // the player field is set here for the helpers.
        AppHost.until(() -> ((ViewPager) view(R.id.player_streams)).getAdapter().getCount() == 7);
    }

    private View view(int id) {
        return player.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Both conditions must hold: a playing player on another URL, or the right URL while paused,
     * counts as not playing.
     */
    private boolean playing(String stream) {
        return PlayerConnector.getPlayer().isPlaying() && host.service.getMediaInfos().getUrl().endsWith("/stream/" + stream);
    }

    /** the user's swipe ends on the page */
    private void swipeTo(int page) {
        ((ViewPager) view(R.id.player_streams)).setCurrentItem(page, false);
        // The fragment's scroll state callback is called directly with SCROLL_STATE_IDLE, as at
        // the end of a user's swipe, so its handling of the settled page runs.
        player.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
    }

    private void tapPage(String title) {
        ViewGroup pager = (ViewGroup) view(R.id.player_streams);
        // Every page that has click listeners and whose first child's text equals the title is
        // clicked, so pages with the same title would all be clicked.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ViewGroup page = (ViewGroup) pager.getChildAt(i);
            if (page.hasOnClickListeners() && title.equals(((TextView) page.getChildAt(0)).getText().toString())) {
                page.performClick();
            }
        }
    }

    /** the device's network changes to the type (null: none) */
    private void network(Integer type) {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null type clears the active network; otherwise a connected, available NetworkInfo of
        // that type with subtype 0 is set. The broadcast and the idle then let the app's receivers
        // react.
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.idle();
    }

    /** lets looper time pass, a second at least and up to the given seconds, until the condition holds */
    static void runLooper(int seconds, BooleanSupplier condition) throws InterruptedException {
        // The first step always runs (i == 0); after that the loop goes on while the condition is
        // false. Each step idles the main looper by one second of looper time and sleeps 20 ms of
        // real time so other threads can progress. With seconds 1 exactly one step runs, and the
        // final assert fails with "timed out" if the condition still does not hold.
        for (int i = 0; i < seconds && (i == 0 || !condition.getAsBoolean()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
