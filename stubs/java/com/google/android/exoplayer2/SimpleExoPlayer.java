// Stand-in for ExoPlayer 2.x's SimpleExoPlayer, because ExoPlayer is not served here.
// No renderer is rebuilt: nothing is decoded or played. prepare(source) opens the source's URI through the
// data source factory the source was built with, on a loader thread, and keeps reading it: the state goes
// BUFFERING, READY once bytes arrive, ENDED when the stream ends, IDLE with onPlayerError on an open/read failure.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements ExoPlayer {

    private final Handler eventHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long positionMs;
    // elapsedRealtime at which the position clock started running (READY and playWhenReady), -1 while stopped
    private long clockStartMs = -1;
    private float volume = 1f;
    private Loader loader;

    SimpleExoPlayer() {
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    /**
     * Video listeners are kept here but never called, unlike ExoPlayer, which reports the video
     * size and the first frame.
     */
    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    @Override
    public void prepare(MediaSource mediaSource) {
        cancelLoading();
        positionMs = 0;
        clockStartMs = -1;
        loader = new Loader(mediaSource);
        setState(STATE_BUFFERING, playWhenReady);
        loader.start();
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        setState(playbackState, playWhenReady);
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
        if (clockStartMs >= 0) {
            clockStartMs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void stop() {
        cancelLoading();
        setState(STATE_IDLE, playWhenReady);
    }

    @Override
    public void release() {
        cancelLoading();
        listeners.clear();
        videoListeners.clear();
        setState(STATE_IDLE, playWhenReady);
    }

    /**
     * This is wall-clock time, unlike ExoPlayer's rendered position. seekTo(1000) while READY and
     * playing, then 500 ms later, gives 1500 even if no bytes arrive.
     */
    @Override
    public long getCurrentPosition() {
        return clockStartMs < 0 ? positionMs : positionMs + SystemClock.elapsedRealtime() - clockStartMs;
    }

    /** Nothing is decoded, so no media is known to be buffered beyond the playback position. */
    @Override
    public long getBufferedPosition() {
        return getCurrentPosition();
    }

    public void setVolume(float audioVolume) {
        volume = audioVolume;
    }

    public float getVolume() {
        return volume;
    }

    private void cancelLoading() {
        if (loader != null) {
            loader.canceled = true;
            loader = null;
        }
    }

    private void setState(int playbackState, boolean playWhenReady) {
        positionMs = getCurrentPosition();
        clockStartMs = playbackState == STATE_READY && playWhenReady ? SystemClock.elapsedRealtime() : -1;
        if (this.playbackState == playbackState && this.playWhenReady == playWhenReady) {
            return;
        }
        this.playbackState = playbackState;
        this.playWhenReady = playWhenReady;
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    /** Runs on the main looper; events of a loader that was canceled (stop, release, a new prepare) are dropped. */
    private void onLoaderEvent(final Loader from, final int event, final IOException error) {
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                if (loader != from) {
                    return;
                }
                if (event == STATE_READY) {
                    if (playbackState == STATE_BUFFERING) {
                        setState(STATE_READY, playWhenReady);
                    }
                    return;
                }
                loader = null;
                setState(event, playWhenReady);
                if (error != null) {
                    ExoPlaybackException exception = ExoPlaybackException.createForSource(error);
                    for (EventListener listener : listeners) {
                        listener.onPlayerError(exception);
                    }
                }
            }
        });
    }

    /** Opens the source and reads it to its end (or until canceled) on a thread of its own. */
    private final class Loader extends Thread {

        private final MediaSource source;
        private volatile boolean canceled;

        Loader(MediaSource source) {
            super("ExoPlayer:Loader");
            this.source = source;
        }

        @Override
        public void run() {
            DataSource dataSource = source.getDataSourceFactory().createDataSource();
            try {
                dataSource.open(new DataSpec(source.getUri()));
                byte[] buffer = new byte[16 * 1024];
                boolean loaded = false;
                int read = 0;
                while (!canceled && read != C.RESULT_END_OF_INPUT) {
                    read = dataSource.read(buffer, 0, buffer.length);
                    if (read > 0 && !loaded) {
                        loaded = true;
                        onLoaderEvent(this, STATE_READY, null);
                    }
                }
                onLoaderEvent(this, STATE_ENDED, null);
            } catch (IOException e) {
                onLoaderEvent(this, STATE_IDLE, e);
            } finally {
                try {
                    dataSource.close();
                } catch (IOException e) {
                    // the stream is left anyway
                }
            }
        }
    }
}
