package com.pelrivo.media.library.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelrivo.stubs.backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The player service playing streams of the backend's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ExoPlayerServiceTest {

    private Backend backend;
    private ExoPlayerService service;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        backend = Backend.start();
        service = Robolectric.setupService(ExoPlayerService.class);
        service.registerListener(new ExoPlayerService.PlaybackCallback() {
            public void onPlaybackStarted() { events.add("started"); }
            public void onPlaybackEnded() { events.add("ended"); }
            public void onBuffering() { events.add("buffering"); }
            public void onPaused() { events.add("paused"); }
            public void onStopped() { events.add("stopped"); }
            public void onError(Exception e) { events.add("error " + e.getClass().getSimpleName()); }
        });
    }

    @After
    public void tearDown() {
        service.onDestroy();
        backend.stop();
    }

    @Test
    public void streamStartsPlayback() throws Exception {
        play("n1_hq.mp3", "started");
        assertEquals("buffering", events.get(0));
        assertTrue(service.isPlaying());
    }

    @Test
    public void failingStreamReconnectsTenTimesThenReportsTheError() throws Exception {
        backend.failStream("gone");
        play("gone.mp3", "error HttpDataSourceException");
        assertEquals(11, backend.getRequests().stream().filter(r -> r.equals("/stream/gone.mp3")).count());
        assertFalse(events.contains("started"));
    }

    @Test
    public void destroyedServiceDropsItsPendingReconnect() throws Exception {
        backend.failStream("gone");
        service.setMediaInfos(new ExoPlayerService.MediaInfo.MediaInfoBuilder(Backend.BASE_URL + "/stream/gone.mp3").build());
        service.play();
        // the first open failed: a reconnect is pending
        for (int i = 0; i < 400 && !service.reconnectHandler.hasMessages(1); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(service.reconnectHandler.hasMessages(1));
        service.onDestroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // no new player was made
        assertNull(service.player);
    }

    @Test
    public void streamTitlesReachTheIcyCallbacksAndNotificationWithoutActivityStarts() throws Exception {
        final List<String> titles = new ArrayList<String>();
        backend.setStreamTitle("n1_hq", "Artist - Song");
        play(new ExoPlayerService.MediaInfo.MediaInfoBuilder(Backend.BASE_URL + "/stream/n1_hq.mp3")
                .setNotificationInfo(new ExoPlayerService.NotificationInfo.NotificationInfoBuilder("N1", "live").setSmallIcon(android.R.drawable.ic_media_play).build())
                .setIcyCallbacks(new ExoPlayerService.IcyCallbacks() {
                    public void onIcyMetadata(String streamTitle, String streamUrl, HashMap<String, String> headers) { titles.add(streamTitle); }
                    public void onIcyHeaders(int bitrate, String genre, String name, String url, boolean isPublic) { }
                }).build(), "started");
        for (int i = 0; i < 400 && titles.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals("Artist - Song", titles.get(0));
        service.onStartCommand(null, 0, 1);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    /** plays the stream and runs the main looper until the event came (bounded: 200 s of looper time) */
    private void play(String stream, String event) throws Exception {
        play(new ExoPlayerService.MediaInfo.MediaInfoBuilder(Backend.BASE_URL + "/stream/" + stream).build(), event);
    }

    private void play(ExoPlayerService.MediaInfo info, String event) throws Exception {
        service.setMediaInfos(info);
        service.play();
        for (int i = 0; i < 400 && !events.contains(event); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertTrue(events.toString(), events.contains(event));
    }
}
