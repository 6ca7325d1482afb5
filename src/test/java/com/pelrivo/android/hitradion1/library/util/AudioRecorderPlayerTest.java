/*
 * Runs AudioRecorderPlayer against ShadowMediaPlayer. A create listener collects the shadow of
 * each MediaPlayer in creation order. A path's registered media info lets it play, while a
 * registered exception makes it fail. tearDown clears the listener, which is static, so it does
 * not outlive the test.
 */
package com.pelrivo.android.hitradion1.library.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The reporter's recorded audio played back. */
@RunWith(RobolectricTestRunner.class)
public class AudioRecorderPlayerTest {

    /**
     * Filled by the create listener. Index 0 is the first player created.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @After
    public void tearDown() {
        ShadowMediaPlayer.setCreateListener(null);
    }

    @Test
    public void playsItsOwnFileToTheEndAndReleasesThePlayer() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // MediaInfo gives a duration of 2000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/first.mpg4"), new ShadowMediaPlayer.MediaInfo(2000, 0));
        AudioRecorderPlayer first = new AudioRecorderPlayer("/music/first.mpg4");
        // A second instance for another path is made but never started. The data source check
        // below shows that first plays its own path.
        new AudioRecorderPlayer("/music/second.mpg4");

        first.startPlayback();
        assertEquals(DataSource.toDataSource("/music/first.mpg4"), players.get(0).getDataSource());
        assertEquals(AudioRecorderPlayer.PlaybackState.Playing, first.getState());
        // Idling 3 seconds passes the 2000 ms duration, so playback completes. The state returns
        // to None and the player is released, as the END state shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(AudioRecorderPlayer.PlaybackState.None, first.getState());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void missingFileIsNotShownAsPlaying() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Setting this path as data source throws the IOException, so playback cannot start.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/music/gone.mpg4"), new IOException("no such file"));
        AudioRecorderPlayer audio = new AudioRecorderPlayer("/music/gone.mpg4");

        audio.startPlayback();
        assertEquals(AudioRecorderPlayer.PlaybackState.None, audio.getState());
        // Even on failure the player ends in END, the same state a released player is in.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }
}
