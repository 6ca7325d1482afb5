/*
 * Runs playback in an Android service that owns a single ExoPlayer instance and drives it from a
 * MediaInfo that clients set before asking it to play. play and startPlayback go through
 * playInternal, which looks at the player state and either prepares a new media source
 * (preparePlayer, then prepareSource) or seeks and resumes the one already prepared;
 * preparePending records whether the next preparation must rebuild the source. Player events
 * return through onPlayerStateChanged, which drops repeated transitions and passes the rest to
 * registered PlaybackCallbacks, and through onPlayerError, which can schedule delayed reconnects
 * on reconnectHandler. Audio focus is requested before each start and given up by pause and stop,
 * and focus changes pause, stop or duck playback. The media info also supplies the foreground
 * notification, an optional ad tag, views to attach the player to and ICY metadata callbacks.
 */
package com.pelrivo.media.library.service;

import org.apache.commons.lang3.StringUtils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.ads.interactivemedia.v3.api.CompanionAdSlot;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.DefaultDrmSessionEventListener;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.DebugTextViewHelper;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.pelrivo.media.library.service.api.RequestOptions;
import com.pelrivo.media.library.service.okhttp.IcyDataSource;
import com.pelrivo.media.library.service.okhttp.IcyMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;

/*
 * Exo player Service for audio playback
 * */
public class ExoPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener, Player.EventListener, DefaultDrmSessionEventListener, AdsMediaSource.MediaSourceFactory, VideoListener {

    /**
     * Intent extra key that onBind checks for a Notification to start the service in the
     * foreground with.
     */
    public static String customNotificationKey = "KEY_CUSTOM_NOTIFICATION";
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    /**
     * One notification id shared by startForeground and by the cancel in onTaskRemoved, so both
     * refer to the same notification.
     */
    private static int notificationId = 1;
    /**
     * Created by initializePlayer; releasePlayer, called only from onDestroy, is the only place
     * that sets it back to null.
     */
    protected SimpleExoPlayer player;
    /**
     * Set on a transient focus loss when the player was READY. AUDIOFOCUS_GAIN uses it to restart
     * playback, and while it is true releaseResources keeps the focus request instead of
     * abandoning it.
     */
    protected boolean pausedByFocusLoss;
    /**
     * Set when the system music stream was lowered for a duckable loss, so the next gain raises it
     * once and then clears it.
     */
    protected boolean duckedByFocusLoss;
    protected AudioManager audioManager;
    /**
     * Reconnect attempts since playback last reached READY with playWhenReady; it is also reset
     * once the attempt limit is exceeded.
     */
    private int reconnectCount;
    private List<PlaybackCallback> playbackCallbacks; //callbacks fired on state change
    /**
     * Media requested by the client through setMediaInfos. Its position is written on pause,
     * release and reconnect so a later start can resume there.
     */
    private MediaInfo mediaInfos;
    /**
     * Media last handed to the player with setPlayWhenReady; stop clears it. playInternal compares
     * it with mediaInfos to decide whether a READY player can resume in place.
     */
    private MediaInfo lastMediaInfos = null;
    private Handler handler;
    private DefaultBandwidthMeter sourceBandwidthMeter;
    private DebugTextViewHelper debugTextHelper;
    /**
     * Built by prepareSource only when the media info has an ad tag; releasePlayer clears it
     * together with the player.
     */
    private ImaAdsLoader adsLoader;
    /**
     * Container handed to AdsMediaSource for ad UI; taken from the PlayerView when there is one,
     * otherwise a new FrameLayout that is not attached to any view.
     */
    private FrameLayout overlayFrameLayout;

    /**
     * True when the next preparePlayer call must build and prepare a new media source. It is set
     * on player creation, on errors, stop, playback end and forced restarts, and cleared after
     * prepareSource.
     */
    private boolean preparePending;
    /**
     * Rebuilt by setupDataSourceFactory on each prepareSource call, so a changed user agent or ICY
     * setting takes effect at the next preparation; buildMediaSource reads it.
     */
    private DataSource.Factory dataSourceFactory;

    /**
     * Together with lastPlayWhenReady, the last state pair passed to callbacks; updatePlayerState
     * compares new events against it. It starts at 0 and false.
     */
    private int lastPlaybackState;
    private boolean lastPlayWhenReady;
    /**
     * Returned from every onBind; its getService gives bound clients direct access to this
     * instance.
     */
    private final IBinder binder = new PlaybackBinder();

    // listener to notify views about available video format
    private CopyOnWriteArrayList<VideoEventListener> videoListeners;

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Passes the player's size event unchanged to every registered listener.
        for (VideoEventListener videoEventListener : videoListeners) {
            videoEventListener.onVideoSizeChanged(width, height, unappliedRotationDegrees, pixelWidthHeightRatio);
        }
    }

    @Override
    public void onRenderedFirstFrame() {
        for (VideoEventListener videoEventListener : videoListeners) {
            videoEventListener.onRenderedFirstFrame();
        }
    }

    @Override
    public MediaSource createMediaSource(Uri uri) {
        // AdsMediaSource receives this service as its media source factory and calls this for ad
        // media, which uses the same extension-based type inference as the content.
        return buildMediaSource(uri);
    }

    @Override
    public int[] getSupportedTypes() {
        // Types reported to AdsMediaSource as supported for ad media; smooth streaming is not
        // listed, even though buildMediaSource can build it for content.
        return new int[]{C.TYPE_DASH, C.TYPE_HLS, C.TYPE_OTHER};
    }


    /**
     * Called if audio focus is lost or gained to handle playback pausing or volume change
     *
     * @param focusChange int audiofocus constant specifying type of focus change
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        Log.d("ExoPlayerService", "onAudioFocusChange: " + focusChange);
        switch (focusChange) {
            // On a permanent loss, media that needs seeking is paused so the prepared source and
            // position survive. Other media is stopped, which resets the player to idle and clears
            // lastMediaInfos. Both paths remove the notification.
            case AudioManager.AUDIOFOCUS_LOSS:
                Log.d("ExoPlayerService", "lost audio focus => stop");
                if (getLastMediaInfos() != null && getLastMediaInfos().needsSeek) {
                    pause();  // prevents destroying the seek state
                } else {
                    stop();
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (player == null) {
                    return;
                }
                Log.d("ExoPlayerService", "transient loss of audio focus => pause");
                // Records only whether the player was READY, whatever playWhenReady was, so the
                // later gain restarts playback in both cases.
                pausedByFocusLoss = player.getPlaybackState() == ExoPlayer.STATE_READY;
                // Passing false keeps the foreground notification during a transient loss, so the
                // service stays in the foreground until focus returns.
                if (getLastMediaInfos() != null && getLastMediaInfos().needsSeek) {
                    pause(false);  // prevents destroying the seek state
                } else {
                    stop(false);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (player == null) {
                    return;
                }
                // Ducking lowers the system music stream by one step through AudioManager rather
                // than the player volume, and only while the player is READY.
                if (player.getPlaybackState() == ExoPlayer.STATE_READY) {
                    Log.d("ExoPlayerService", "transient loss of audio focus with duck => lower volume");
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                    duckedByFocusLoss = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // The flag is cleared before restarting, so later pause or stop calls abandon
                // focus again in releaseResources.
                if (pausedByFocusLoss) {
                    Log.d("ExoPlayerService", "gain audio focus after transient loss => playStart again");
                    pausedByFocusLoss = false;
                    startPlayback(true); // this method also requests audio focus again
                } else if (duckedByFocusLoss) {
                    Log.d("ExoPlayerService", "gain audio focus after transient loss with duck => increase volume");
                    duckedByFocusLoss = false;
                    audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                } else {
                    Log.d("ExoPlayerService", "gain audio focus with no transient loss or lowered volume => do nothing");
                }
                break;
            default:
                break;
        }
    }

    /*
     * Called if something went wrong during playback.
     * */
    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // Marks the source for rebuilding, so the next start, including a reconnect through
        // preparePlayer, prepares it again.
        preparePending = true;
        // Only HTTP data source failures can be retried. Callbacks get onError when the cause is
        // of another type or when tryReconnect does not handle it; iterating over a copy lets a
        // callback unregister itself.
        if (!(e.getCause() instanceof HttpDataSource.HttpDataSourceException) || !tryReconnect((Exception) e.getCause())) {
            for (PlaybackCallback cb : new ArrayList<>(playbackCallbacks)) {
                cb.onError(e);
            }
        }
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    /*
     * Called if state change occurred in Exoplayer.
     * */
    @Override
    public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
        // Events are not forwarded directly: updatePlayerState drops those that repeat the last
        // state pair.
        updatePlayerState(playWhenReady, playbackState);
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

    }

    @Override
    public void onPositionDiscontinuity(int reason) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Log.d("ExoPlayerService", "playbackParameters " + String.format("[speed=%.2f, pitch=%.2f]", playbackParameters.speed, playbackParameters.pitch));
    }

    @Override
    public void onSeekProcessed() {

    }

    public void seek(boolean relative, final int milliseconds) {
        // With no media info set the check passes; with media info whose needsSeek is false the
        // call throws IllegalStateException.
        if (this.mediaInfos != null && !mediaInfos.needsSeek) {
            throw new IllegalStateException("seek is only supported, if 'needsSeek' in media infos is set to true");
        }

        // Seeking only happens while isPlaying is true, meaning READY with playWhenReady; in every
        // other state it only logs a warning.
        if (isPlaying()) {
            Log.d("ExoPlayerService", "seek " + (relative ? "by " : "to ") + milliseconds + " milliseconds");

            // A relative seek adds to the current position and, once something is buffered, the
            // target is capped at the buffered position. For example, current 10000, relative
            // 30000, buffered 25000 gives seekTo(25000).
            if (getBufferedPosition() > 0) {
                player.seekTo(Math.min(relative ? player.getCurrentPosition() + milliseconds : milliseconds, getBufferedPosition()));
            } else {
                // When nothing is buffered the raw target is used; an exception from seekTo stops
                // the player instead of propagating.
                try {
                    player.seekTo(relative ? player.getCurrentPosition() + milliseconds : milliseconds);
                } catch (Exception e) {
                    player.stop();
                    Log.d("ExoPlayerService", "seekTo out of bounds");
                }
            }


        } else {

            Log.w("ExoPlayerService", "android MediaPlayer supports seek only while playing/prepared/completed");
        }
    }


    /*
     * Handler to handle reconnecting stream with delay of 5 seconds
     * */
    Handler reconnectHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Each delayed message re-prepares and starts playback. tryReconnect posts it with
            // what 1, and stop and onDestroy remove it. The handler is built during field
            // initialisation, so it uses the looper of the thread that creates the service.
            preparePlayer(true);
            return false;
        }
    });

    /*
     * Build a DASH, SmoothStreaming, HLS or other source based on the stream type
     * */
    private MediaSource buildMediaSource(Uri uri) {
        int type;
        MediaSource mediaSource;
        if (StringUtils.isNotEmpty(uri.getLastPathSegment()))
            type = Util.inferContentType(uri.getLastPathSegment());
        else {
            type = C.TYPE_OTHER;
        }
        switch (type) {
            case C.TYPE_SS:
                mediaSource = new SsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                break;
            case C.TYPE_DASH:
                mediaSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                break;
            case C.TYPE_HLS:
                mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                break;
            case C.TYPE_OTHER:
                mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                break;
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
        return mediaSource;
    }


    /**
     * This method is called whenever a onCreate method is invoked.
     */
    @Override
    public void onCreate() {
        Log.d("ExoPlayerService", "ExoPlayerService created");
        // The callback and listener lists are created here, so register methods and event dispatch
        // only work after onCreate.
        playbackCallbacks = new ArrayList<PlaybackCallback>();
        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        videoListeners = new CopyOnWriteArrayList<>();
        handler = new Handler();
        // The player exists from creation onward; only onDestroy releases it.
        initializePlayer();
    }

    /**
     * This method is called whenever onDestroy invoked and release the player.
     */
    @Override
    public void onDestroy() {
        Log.d("ExoPlayerService", "enter onDestroy()");
        // The pending reconnect is removed first. Otherwise a delayed message could call
        // preparePlayer, which would create a new player after release.
        reconnectHandler.removeMessages(1);
        // call stop() if STATE_READY
        if (player != null) {
            // Only a READY player goes through stop, which notifies onStopped and gives up focus
            // and the notification. Players in other states are released directly.
            if (player.getPlaybackState() == ExoPlayer.STATE_READY) {
                stop();
            }
            releasePlayer();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("ExoPlayerService", "inside onStartCommand()");

        // Media button intents: play calls startPlayback(true), and pause calls stop() rather than
        // pause(), so the source is reset and must be prepared again.
        if (intent != null && Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent ke = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (KeyEvent.KEYCODE_MEDIA_PLAY == ke.getKeyCode()) {
                Log.d("ExoPlayerService", "onStartCommand => playStart");
                startPlayback(true);
            } else if (KeyEvent.KEYCODE_MEDIA_PAUSE == ke.getKeyCode()) {
                Log.d("ExoPlayerService", "onStartCommand => pause");
                stop();
            }
        }

        // Each start command refreshes the foreground notification from the current media info,
        // after any button has been handled.
        updateForegroundNotification();

        return super.onStartCommand(intent, flags, startId);
    }

    /*Initialize player here and add listeners to it*/
    private void initializePlayer() {
        // Builds a player only when none exists, so repeated calls from preparePlayer and
        // startPlayback are harmless.
        if (player == null) {
            handler = new Handler();
            sourceBandwidthMeter = new DefaultBandwidthMeter();
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory();
            player = ExoPlayerFactory.newSimpleInstance(this,
                    new DefaultTrackSelector(videoTrackSelectionFactory));
            player.addListener(this);
            player.addVideoListener(this);
            // A new player has no source, so the next preparePlayer must call prepareSource.
            preparePending = true;
        }
    }


    private void releasePlayer() {
        if (player != null) {
            debugTextHelper = null;

            if (mediaInfos != null) {
                // The position is saved before release, so the media info keeps the resume point.
                mediaInfos.position = (int) player.getCurrentPosition();
            }
            player.release();
            player = null;

            // The ads loader's lifetime is tied to the player; clearing the field makes a later
            // prepareSource build a new one.
            if (adsLoader != null) {
                adsLoader.c();
                adsLoader = null;
            }
        }
    }

    /**
     * This is where player prepares itself for playing
     */
    public void prepareSource() {
        // The factory is rebuilt first because buildMediaSource reads it.
        setupDataSourceFactory();
        if (getMediaInfos() != null && getMediaInfos().getPlayerView() != null) { //setting player to playerView
            getMediaInfos().getPlayerView().setPlayer(player);
        }
        if (getMediaInfos() != null && getMediaInfos().getControlView() != null) { //setting player to controlView
            getMediaInfos().getControlView().setPlayer(player);
        }

        // From here on getMediaInfos() is used without a null check, so media info must be set
        // before this call; preparePlayer only calls it when mediaInfos is non-null.
        if (StringUtils.isNotEmpty(getMediaInfos().getAdTagUrl())) { //ad tag check
            if (getMediaInfos().getPlayerView() == null) {
                overlayFrameLayout = new FrameLayout(getApplicationContext());
            } else {
                overlayFrameLayout = getMediaInfos().getPlayerView().getOverlayFrameLayout();
            }
            // The content source is built from the media URL and wrapped in AdsMediaSource, which
            // uses this service to build ad media sources.
            MediaSource contentMediaSource = buildMediaSource(Uri.parse(getMediaInfos().getUrl()));
            adsLoader = new ImaAdsLoader(getApplicationContext(), Uri.parse(getMediaInfos().getAdTagUrl()));
            // Client ad callbacks from the media info are registered with the new loader before
            // the source is prepared.
            for (VideoAdPlayer.VideoAdPlayerCallback adCallback : getMediaInfos().getAdCallbacks()) {
                adsLoader.addCallback(adCallback);
            }
            // When an ad overlay container is given, one companion slot of 300 by 250 is created
            // with it as container and passed to the loader in a single-element list.
            if (getMediaInfos().adOverlay != null) { //ad overlay check
                CompanionAdSlot companionAdSlot = ImaSdkFactory.getInstance().createCompanionAdSlot();
                companionAdSlot.setContainer(getMediaInfos().adOverlay);
                companionAdSlot.setSize(300, 250);
                ArrayList<CompanionAdSlot> companionAdSlots = new ArrayList<>();
                companionAdSlots.add(companionAdSlot);
                adsLoader.a(companionAdSlots);
            }
            AdsMediaSource adsMediaSource = new AdsMediaSource(contentMediaSource, this, adsLoader, overlayFrameLayout);
            player.prepare(adsMediaSource);
        } else {
            // Only prepares; playWhenReady is set afterwards by preparePlayer.
            player.prepare(buildMediaSource(Uri.parse(getMediaInfos().getUrl())));
        }
    }


    /**
     * Initialize dataSourceFactory and set source with icy listener
     */
    private void setupDataSourceFactory() {

        String userAgent = null;
        if (getMediaInfos() != null) {
            userAgent = getMediaInfos().getUserAgent();
        }

        if (userAgent == null) { //if no user agent is set, use default user agent
            // With no user agent in the media info, the JVM "http.agent" system property is used.
            userAgent = System.getProperty("http.agent");
        }

        Log.d("ExoPlayerService", "User-Agent :: " + userAgent);

        // ICY handling is turned on only by the presence of icyCallbacks in the media info
        // (isIcyEnabled).
        if (getMediaInfos() != null && getMediaInfos().isIcyEnabled()) {

            Log.d("ExoPlayerService", "ICY MetaData Enabled");

            // A new OkHttpClient is built at each preparation.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .build();

            IcyDataSource.IcyDataSourceBuilder builder = new IcyDataSource.IcyDataSourceBuilder(okHttpClient);
            builder.setHeadersListener(new IcyMetadata.HeadersListener() {
                @Override
                public void onIcyHeaders(IcyMetadata.IcyHeaders icyHeaders) {
                    Log.d("ExoPlayerService", "icyHeaders : " + icyHeaders.toString());

                    // The current media info is read when the callback fires, not when it was set
                    // up, so replaced media info receives later metadata. A null info or null
                    // callbacks makes the event be dropped.
                    MediaInfo mediaInfo = getMediaInfos();
                    if (mediaInfo == null || mediaInfo.icyCallbacks == null) {
                        return;
                    }

                    mediaInfo.icyCallbacks.onIcyHeaders(
                            icyHeaders.getBitrate(),
                            icyHeaders.getGenre(),
                            icyHeaders.getName(),
                            icyHeaders.getUrl(),
                            icyHeaders.isPublic()
                    );
                }
            });
            builder.setMetadataListener(new IcyMetadata.MetadataListener() {
                @Override
                public void onIcyMetadata(IcyMetadata.IcyMetadataEntry icyMetadataEntry) {
                    Log.d("ExoPlayerService", "icyMetaData : " + icyMetadataEntry.toString());

                    MediaInfo mediaInfo = getMediaInfos();
                    if (mediaInfo == null || mediaInfo.icyCallbacks == null) {
                        return;
                    }

                    mediaInfo.icyCallbacks.onIcyMetadata(
                            icyMetadataEntry.getStreamTitle(),
                            icyMetadataEntry.getStreamUrl(),
                            icyMetadataEntry.getHeaders()
                    );
                }
            });
            builder.setUserAgent(userAgent);
            // DefaultDataSourceFactory wraps the ICY HTTP factory, so non-network URIs such as
            // local files still get the default handling, and only HTTP requests go through
            // OkHttp.
            dataSourceFactory = new DefaultDataSourceFactory(this, null, builder.build());
        } else {
            // Without ICY, the default HTTP stack is used with the chosen user agent.
            dataSourceFactory = new DefaultDataSourceFactory(this, userAgent);
        }
    }

    /**
     * Called when SimpleExoPlayer have to play audio in case of new source
     * or play, when paused.
     *
     * @param playWhenReady Set this true to play
     */
    private void preparePlayer(boolean playWhenReady) {
        initializePlayer();
        if (mediaInfos != null) {
            Log.d("ExoPlayerService", "called preparePlayer: " + mediaInfos + " (" + player.getPlaybackState() + ")");
        } else {
            Log.d("ExoPlayerService", "called preparePlayer: null (" + player.getPlaybackState() + ")");
        }

        // Without focus, nothing changes: no callbacks fire, playWhenReady is untouched and
        // preparePending keeps its value.
        if (!requestAudioFocus()) {
            return;
        }

        if (mediaInfos != null) {
            // The source is rebuilt only when pending; otherwise the prepared source is reused as
            // it is.
            if (preparePending) {
                prepareSource();
                preparePending = false;
            }

            if (mediaInfos.needsSeek) {
                try {
                    // Seeks to the saved position, capped by the buffered position when it is
                    // known. For example, saved 90000 with nothing buffered gives seekTo(90000),
                    // and with 30000 buffered gives seekTo(30000).
                    player.seekTo(getBufferedPosition() > 0 ? Math.min(getBufferedPosition(), mediaInfos.position) : mediaInfos.position);
                } catch (Exception e) {
                    player.stop();
                    Log.d("ExoPlayerService", "seekTo out of bounds");
                }
            }

            // lastMediaInfos is updated only after focus was granted and the start request was
            // given to the player.
            player.setPlayWhenReady(playWhenReady);
            lastMediaInfos = mediaInfos;
        }
    }


    /**
     * Pauses audio playback and removes notification and audio focus but does not destroy
     * the service.
     */
    public void pause() {
        pause(true);
    }

    /**
     * Pauses audio playback and removes audio focus but does not destroy
     * the service.
     */
    public void pause(boolean removeNotification) {
        // Without a player nothing happens and no callback fires.
        if (player == null) {
            return;
        }

        if (mediaInfos != null) {
            Log.d("ExoPlayerService", "called stop: " + mediaInfos + " (" + player.getPlaybackState() + ")");
        } else {
            Log.d("ExoPlayerService", "called preparePlayer: null (" + player.getPlaybackState() + ")");
        }

        // In IDLE this only logs; the method still goes on to clear playWhenReady, notify
        // callbacks and release resources.
        if (player.getPlaybackState() == ExoPlayer.STATE_IDLE) {
            Log.i("ExoPlayerService", "stop called in state '" + player.getPlaybackState() + "' => do nothing");
        }

        if (player != null) {
            Log.d("ExoPlayerService", "called stop while playing with MediaPlayer => set state to READY & playWhenReady to false");
            // Clearing playWhenReady keeps the source prepared and the position held, unlike stop,
            // which resets the player to IDLE.
            player.setPlayWhenReady(false);
        }

        if (mediaInfos != null) {
            // The position is saved so a later start of the same seekable URL can resume in place.
            mediaInfos.position = (int) player.getCurrentPosition();
        }

        // A copy is iterated so callbacks can unregister during dispatch.
        List<PlaybackCallback> listListenerTmp = new ArrayList<>(playbackCallbacks);
        for (Iterator<PlaybackCallback> it = listListenerTmp.iterator(); it.hasNext(); ) {
            PlaybackCallback st = it.next();
            st.onPaused();
        }
        // Gives up focus unless a transient loss caused the pause, and removes the notification
        // only when asked.
        releaseResources(removeNotification);
    }

    /**
     * Stops audio playback and removes notification and audio focus but does not destroy
     * the service.
     */
    public void stop() {
        stop(true);
    }

    /**
     * Stops audio playback and removes audio focus but does not destroy
     * the service.
     */
    public void stop(boolean removeNotification) {
        if (player == null) {
            return;
        }

        Log.d("ExoPlayerService", "called stop: " + mediaInfos + " (" + player.getPlaybackState() + ")");
        // A pending reconnect is cancelled so it cannot restart playback after the stop.
        reconnectHandler.removeMessages(1);
        if (player.getPlaybackState() == ExoPlayer.STATE_IDLE) {
            Log.i("ExoPlayerService", "stop called in state '" + player.getPlaybackState() + "' => do nothing");
        }

        if (player != null) {
            Log.d("ExoPlayerService", "called stop while playing with MediaPlayer => set state to IDLE");
            // player.stop() returns the player to IDLE without a source, so preparePending must be
            // set for the next start.
            player.stop();
            preparePending = true;
        }

        // With lastMediaInfos cleared, a later permanent or transient focus loss stops rather than
        // pauses.
        lastMediaInfos = null;
        List<PlaybackCallback> listListenerTmp = new ArrayList<>(playbackCallbacks);
        for (Iterator<PlaybackCallback> it = listListenerTmp.iterator(); it.hasNext(); ) {
            PlaybackCallback st = it.next();
            st.onStopped();
        }
        releaseResources(removeNotification);
    }

    //playStart audio with value that indicates whether we should begin to play immediately or not.
    public void play() {
        startPlayback(true);
    }

    /**
     * Called to playStart audio.<br/>
     * Calls playInternal() and handles new {@link MediaInfo mediaInfos}.
     *
     * @param playWhenReady Set this true to play
     */
    protected void startPlayback(boolean playWhenReady) {
        // Without media info this logs and returns; no callback fires.
        if (mediaInfos == null) {
            Log.e("ExoPlayerService", "called playStart without mCurrentMediaInfos => return");
            return;
        }

        initializePlayer();

        playInternal(playWhenReady);
    }

    private void playInternal(boolean playWhenReady) {
        Log.d("ExoPlayerService", "called playAudio: " + mediaInfos + " (" + player.getPlaybackState() + ")");

        // The action depends on the player state. IDLE prepares using the current preparePending.
        // BUFFERING and ENDED force a rebuild. READY either resumes the same seekable URL in place
        // or rebuilds.
        switch (player.getPlaybackState()) {
            case ExoPlayer.STATE_IDLE:
                preparePlayer(playWhenReady);
                break;
            case ExoPlayer.STATE_BUFFERING:
            case ExoPlayer.STATE_ENDED:
                Log.i("ExoPlayerService", "called playInternal in playing state => call stop, set state to playStart after stopping and return");
                preparePending = true;
                preparePlayer(playWhenReady);
                break;
            case ExoPlayer.STATE_READY:
                // Resuming in place needs seekable media whose URL equals the last played one,
                // compared case-insensitively. A different URL, non-seekable media or a cleared
                // lastMediaInfos leads to a rebuild.
                if (!(mediaInfos != null && lastMediaInfos != null && mediaInfos.needsSeek && mediaInfos.url.equalsIgnoreCase(lastMediaInfos.url))) {
                    if (mediaInfos != null && mediaInfos.needsSeek) {
                        // Seekable media is reset to 0 before re-preparing; preparePlayer then
                        // seeks to mediaInfos.position.
                        player.seekTo(0);
                    }
                    preparePending = true;
                    preparePlayer(playWhenReady);
                } else {
                    // For example, saved 42000 and current 40000 with 50000 buffered gives
                    // seekTo(42000). A failing seek stops the player.
                    if (mediaInfos.position != player.getCurrentPosition()) {
                        try {
                            player.seekTo(getBufferedPosition() > 0 ? Math.min(getBufferedPosition(), mediaInfos.position) : mediaInfos.position);
                        } catch (Exception e) {
                            player.stop();
                            Log.d("ExoPlayerService", "seekTo out of bounds");
                        }
                    }
                    // Focus is requested before resuming. If it is denied the player stays as it
                    // is and lastMediaInfos is unchanged.
                    if (requestAudioFocus()) {
                        player.setPlayWhenReady(playWhenReady);
                        lastMediaInfos = mediaInfos;
                    }
                }
                break;
            default:
                Log.i("ExoPlayerService", "playInternal called in state '" + player.getPlaybackState() + "' => do nothing");
                break;
        }
    }

    public void setVolume(float value) {
        if (player != null) {
            // ExoPlayer volume is a factor from 0 to 1 on the player output, separate from the
            // system stream volume that ducking adjusts.
            player.setVolume(value);
        }
    }

    /**
     * Tries to request audio focus.
     *
     * @return true if the audio focus was granted
     */
    protected boolean requestAudioFocus() {
        //request audio focus
        int audioFocusResult = audioManager.requestAudioFocus(
                this,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
        );

        // Callers treat false as "do not start", so a denied request leaves playback untouched.
        if (audioFocusResult != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            // could not start stream due to audio focus not granted
            Log.w("ExoPlayerService", "can't start stream/audio as we can't get the audio focus");
            return false;
        }
        return true;
    }

    /**
     * Get current position of player
     *
     * @return current position
     */
    public long getCurrentPosition() {
        // Returns 0 when no media info is set, when there is no player, or when it is IDLE, for
        // example right after stop.
        if (mediaInfos == null || player == null || player.getPlaybackState() == ExoPlayer.STATE_IDLE) {
            return 0;
        }

        return player.getCurrentPosition();
    }

    /**
     * Get current buffer position of player
     *
     * @return buffer position
     */
    public long getBufferedPosition() {
        if (mediaInfos == null || player == null || player.getPlaybackState() == ExoPlayer.STATE_IDLE) {
            return 0;
        }

        // Clamped to zero or more; seek and preparePlayer treat a value above 0 as a known buffer
        // and cap their seek targets with it.
        return Math.max(0, player.getBufferedPosition());
    }

    public MediaInfo getMediaInfos() {
        return mediaInfos;
    }

    public MediaInfo getLastMediaInfos() {
        return lastMediaInfos;
    }

    public void setMediaInfos(MediaInfo mediaInfos) {
        // Only stores the reference; nothing is prepared until play or startPlayback, and whether
        // a new source is built then depends on the state checks in playInternal.
        this.mediaInfos = mediaInfos;
    }

    /**
     * Is the service playing audio? True only if the player is ready and set to play when ready.
     *
     * @return boolean indicating whether audio is currently playing.
     */
    public boolean isPlaying() {
        // Buffering, ended and paused players all report false.
        return !(player == null || player.getPlaybackState() != ExoPlayer.STATE_READY) && player.getPlayWhenReady();
    }

    /**
     * Returns true, if the player is currently buffering or reconnect due to errors
     *
     * @return boolean indicating whether player is buffering.
     */
    public boolean isBuffering() {
        // Also true while a reconnect message is waiting, which covers the 5-second gap after an
        // error when the player is not buffering.
        return !(player == null) && (player.getPlaybackState() == ExoPlayer.STATE_BUFFERING || reconnectHandler.hasMessages(1));
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroupArray, TrackSelectionArray trackSelectionArray) {

    }

    /**
     * Called whenever a onBind method is invoked.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d("ExoPlayerService", "inside onBind()");
        // Only a Notification extra starts the foreground state; any other parcelable under the
        // key is ignored.
        if (intent != null && (intent.getParcelableExtra(customNotificationKey) != null)) {
            if (intent.getParcelableExtra(customNotificationKey) instanceof Notification) {
                startForeground(notificationId, (Notification) intent.getParcelableExtra(customNotificationKey));
            }
        }
        return binder;
    }

    /**
     * Starts the service in the foreground with the notification
     * given by the current media infos.
     */
    private void updateForegroundNotification() {

        // Without media info the service stays in the background.
        if (mediaInfos == null) {
            Log.e("ExoPlayerService", "CurrentMediaInfos is null, So here we will not startForeground()");
            return;
        }

        // A custom notification takes precedence over NotificationInfo.
        if (mediaInfos.customNotification != null) {
            Log.d("ExoPlayerService", "inside startForeground with custom Notification");
            startForeground(notificationId, mediaInfos.customNotification);
        } else if (mediaInfos.notificationInfo != null) {
            Log.d("ExoPlayerService", "inside startForeground with NotificationInfos");

            //Set the intent. Open the application when the notification touched
            Intent startNewActivityIntent = mediaInfos.notificationInfo.activity != null
                    ? new Intent(this, mediaInfos.notificationInfo.activity) : getPackageManager().getLaunchIntentForPackage(getPackageName());
            // Opens the configured activity or else the app's launch intent. With request code 0
            // and FLAG_UPDATE_CURRENT, repeated calls reuse and update one PendingIntent.
            PendingIntent pi = PendingIntent.getActivity(this, 0, startNewActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            //To use in different android versions
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(mediaInfos.notificationInfo.smallIcon)
                    .setContentTitle(mediaInfos.notificationInfo.title)
                    .setContentText(mediaInfos.notificationInfo.text);
            // The large icon is optional; title, text and small icon are always set, possibly as
            // null or 0.
            if (mediaInfos.notificationInfo.largeIcon != null) {
                mBuilder.setLargeIcon(mediaInfos.notificationInfo.largeIcon);
            }
            // The channel id comes from NotificationInfo, which always carries the builder's
            // default channel id.
            mBuilder.setChannelId(mediaInfos.notificationInfo.channelId);
            mBuilder.setContentIntent(pi);
            // Returns the notification
            startForeground(notificationId, mBuilder.build());
        } else {
            // With neither option set the service is not promoted, and only a log entry records
            // it.
            Log.e("ExoPlayerService", "Neither CustomNotification nor NotificationInfo set -> Could not start as Foreground Service");
        }
    }

    private void releaseResources(boolean releaseNotification) {
        // stop being a foreground service

        // abandon audio focus for other audio playback
        if (!pausedByFocusLoss) {
            // Focus is kept while a transient loss has paused playback, so the listener is still
            // registered when AUDIOFOCUS_GAIN arrives and can resume.
            audioManager.abandonAudioFocus(this);
        }

        if (releaseNotification) {
            // stopForeground(true) also removes the notification; with false the service stays in
            // the foreground.
            stopForeground(true);
        }
    }

    /**
     * Update player states and send callbacks to listeners
     */
    private void updatePlayerState(boolean playWhenReady, int playbackState) {
        // For example, READY/true arriving twice is reported once, while READY/true followed by
        // READY/false reports the pause.
        if (lastPlayWhenReady != playWhenReady || lastPlaybackState != playbackState) {
            notifyStateChanged(playWhenReady, playbackState);
            lastPlayWhenReady = playWhenReady;
            lastPlaybackState = playbackState;
        }
    }

    /**
     * Send callbacks to listeners and handle service accordingly to player state
     */
    private void notifyStateChanged(boolean playWhenReady, int playbackState) {
        List<PlaybackCallback> listListenerTmp = new ArrayList<>(this.playbackCallbacks);
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                Log.d("ExoPlayerService", "entered player state STATE_BUFFERING");
                for (PlaybackCallback cb : listListenerTmp) {
                    cb.onBuffering();
                }
                break;
            case Player.STATE_ENDED:
                Log.d("ExoPlayerService", "entered player state STATE_ENDED");
                // On ENDED the player is stopped to IDLE and marked for re-preparation, so the
                // next play prepares from the beginning or from the saved position.
                player.stop();
                preparePending = true;
                for (PlaybackCallback cb : listListenerTmp) {
                    cb.onPlaybackEnded();
                }
                // Playback end gives up focus (unless paused by a transient loss) and always
                // removes the notification.
                releaseResources(true);
                break;
            case Player.STATE_IDLE:
                Log.d("ExoPlayerService", "entered player state STATE_IDLE");
                break;
            case Player.STATE_READY:
                Log.d("ExoPlayerService", "entered player state STATE_READY with playWhenReady " + playWhenReady);
                if (playWhenReady) {
                    // Reaching READY with playWhenReady counts as a successful (re)connect, so the
                    // retry budget starts again.
                    reconnectCount = 0;
                    // onPlaybackStarted is posted to the main looper, so it runs on the main
                    // thread after this dispatch returns, unlike the other callbacks, which run
                    // immediately.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            List<PlaybackCallback> listListenerTmp = new ArrayList<>(playbackCallbacks);
                            for (Iterator<PlaybackCallback> it = listListenerTmp.iterator(); it.hasNext(); ) {
                                PlaybackCallback st = it.next();
                                st.onPlaybackStarted();
                            }
                        }
                    });

                } else {
                    // READY without playWhenReady is reported as onPaused.
                    for (PlaybackCallback cb : listListenerTmp) {
                        cb.onPaused();
                    }
                }
                break;
            default:
                // empty default condition
                break;
        }
    }

    /**
     * If audio stops due to an open or read error, try reconnecting with a delay
     */
    private boolean tryReconnect(Exception e) {
        // The counter is incremented before the exception type is checked.
        reconnectCount++;
        // For seekable media the current position is stored if it is above 0, so the reconnect's
        // preparePlayer seeks back there; any failure reading it is only logged.
        if (getMediaInfos() != null && getMediaInfos().needsSeek) {
            try {
                long position = player.getCurrentPosition();
                if (position > 0) {
                    if (getMediaInfos() != null) {
                        getMediaInfos().setPosition((int) position);
                    }
                }
            } catch (Exception e1) {
                Log.e("ExoPlayerService", e1.getMessage());
            }
        }
        if (e instanceof HttpDataSource.HttpDataSourceException) {
            HttpDataSource.HttpDataSourceException httpException = (HttpDataSource.HttpDataSourceException) e;
            // Only failures while opening or reading are retried; other HTTP failures return false
            // and onPlayerError reports them.
            if (httpException.type == HttpDataSource.HttpDataSourceException.TYPE_OPEN
                    || httpException.type == HttpDataSource.HttpDataSourceException.TYPE_READ) {
                // At most 10 attempts, 5 seconds apart, about 50 seconds in all. The 11th failure
                // resets the counter and reports onError with the HTTP exception.
                if (reconnectCount <= 10) {
                    Log.d("ExoPlayerService", "tryReconnect - reconnectTryCount:" + reconnectCount);
                    for (PlaybackCallback cb : new ArrayList<>(playbackCallbacks)) {
                        cb.onBuffering();
                    }
                    // The what value 1 is the same one that isBuffering checks and that stop and
                    // onDestroy remove.
                    reconnectHandler.sendEmptyMessageDelayed(1, 5000);
                } else {
                    reconnectCount = 0;
                    for (PlaybackCallback cb : new ArrayList<>(playbackCallbacks)) {
                        cb.onError(e);
                    }
                }
                // Returns true even when the attempts are used up, because onError was already
                // sent here and onPlayerError must not report it again.
                return true;
            }
        }
        return false;
    }


    @Override
    public void onDrmKeysRemoved() {
        // DRM session events are only logged; none of them changes playback state.
        Log.d("ExoPlayerService", "drmKeysRemoved");
    }

    @Override
    public void onDrmSessionManagerError(Exception e) {
        Log.e("ExoPlayerService", "onDrmSessionManagerError [drmSessionManagerError]", e);
    }

    @Override
    public void onDrmKeysRestored() {
        Log.d("ExoPlayerService", "drmKeysRestored");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removes the notification posted under the shared id when the app's task is removed; the
        // service itself is not stopped here.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    /**
     * Method to register PlaybackCallback
     *
     * @param cb PlaybackCallback
     */
    public void registerListener(PlaybackCallback cb) {
        Log.d("ExoPlayerService", "registerListener: " + cb);
        // Duplicates are not checked, so a callback registered twice receives each event twice.
        playbackCallbacks.add(cb);
    }

    public void unregisterListener(PlaybackCallback cb) {
        Log.v("ExoPlayerService", "unregisterListener " + cb);
        // Removes one occurrence only.
        playbackCallbacks.remove(cb);
    }

    public void registerVideoListener(VideoEventListener listener) {
        // Listeners are called from onVideoSizeChanged and onRenderedFirstFrame in registration
        // order.
        videoListeners.add(listener);
    }

    public void unregisterVideoListener(VideoEventListener listener) {
        videoListeners.remove(listener);
    }

    /**
     * Binder giving bound clients access to the service
     */
    public class PlaybackBinder extends Binder {
        public ExoPlayerService getService() {
            // Returns the outer instance, so bound clients call the service's methods directly.
            return ExoPlayerService.this;
        }
    }

    /**
     * Callbacks for when the audio stream starts, ends, or if a buffering error occurs.
     */
    public interface PlaybackCallback {

        /**
         * Delivered through the main looper once the player is READY with playWhenReady.
         */
        void onPlaybackStarted();

        /**
         * Sent after the player has been stopped at the end of the media and before focus and the
         * notification are released.
         */
        void onPlaybackEnded();

        /**
         * Also sent before each scheduled reconnect attempt.
         */
        void onBuffering();

        /**
         * Sent by pause() and when the player reaches READY without playWhenReady.
         */
        void onPaused();

        /**
         * Sent by stop(), including stops caused by focus loss or a pause media button.
         */
        void onStopped();

        /**
         * Receives the ExoPlaybackException, or the HTTP data source exception once reconnect
         * attempts are used up.
         */
        void onError(Exception e);
    }

    // Listener for video size changes and the first rendered frame
    public interface VideoEventListener {
        /**
         * Arguments are passed through exactly as the player reported them.
         */
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);

        void onRenderedFirstFrame();
    }

    public interface IcyCallbacks {
        /**
         * Called with the stream title, stream URL and headers of each ICY metadata entry.
         */
        public void onIcyMetadata(String streamTitle, String streamUrl, HashMap<String, String> headers);

        /**
         * Called with the values of the ICY response headers.
         */
        public void onIcyHeaders(int bitrate, String genre, String name, String url, boolean isPublic);
    }


    /**
     * Media information for building the player and showing on UI
     */

    public static class MediaInfo {
        public String getAdTagUrl() {
            return adTagUrl;
        }

        public PlayerView getPlayerView() {
            return playerView;
        }

        public PlayerControlView getControlView() {
            return controlView;
        }

        public String getUserAgent() {
            return userAgent;
        }

        public ArrayList<VideoAdPlayer.VideoAdPlayerCallback> getAdCallbacks() {
            return adCallbacks;
        }

        /**
         * ICY support is enabled only by setting callbacks; there is no separate flag.
         */
        public boolean isIcyEnabled() {
            return icyCallbacks != null;
        }

        /**
         * Never null or empty: build() rejects such URLs.
         */
        private String url;
        private Notification customNotification;
        private NotificationInfo notificationInfo;
        private RequestOptions requestOptions;
        /**
         * Enables seek(), restoring the position on prepare and reconnect, and pausing instead of
         * stopping on focus loss.
         */
        private boolean needsSeek;
        /**
         * Milliseconds; the player's long position is cast to int when stored.
         */
        private int position;
        private boolean autoStart;
        private boolean keepScreenOn;
        private PlayerView playerView;
        private PlayerControlView controlView;
        private ViewGroup adOverlay;
        private String adTagUrl;
        /**
         * After construction this refers to the builder's own list, so later addAdCallback calls
         * on the same builder also appear here.
         */
        protected ArrayList<VideoAdPlayer.VideoAdPlayerCallback> adCallbacks = new ArrayList<>();
        /**
         * When null, setupDataSourceFactory falls back to the "http.agent" system property.
         */
        private final String userAgent;

        private IcyCallbacks icyCallbacks;

        public Notification getCustomNotification() {
            return customNotification;
        }

        /**
         * Copies each builder field by reference; the ad callback list is shared with the builder.
         */
        public MediaInfo(MediaInfoBuilder builder) {
            this.url = builder.url;
            this.requestOptions = builder.requestOptions;
            this.needsSeek = builder.needsSeek;
            this.position = builder.position;
            this.notificationInfo = builder.notificationInfo;
            this.autoStart = builder.autoStart;
            this.keepScreenOn = builder.keepScreenOn;
            this.playerView = builder.playerView;
            this.adOverlay = builder.adOverlay;
            this.customNotification = builder.customNotification;
            this.adCallbacks = builder.adCallbacks;
            this.adTagUrl = builder.adTagUrl;
            this.userAgent = builder.userAgent;

            this.icyCallbacks = builder.icyCallbacks;
            this.controlView = builder.controlView;
        }

        public static class MediaInfoBuilder {
            private String url;
            private Notification customNotification;
            private RequestOptions requestOptions;
            private boolean needsSeek;
            private int position;
            private NotificationInfo notificationInfo;
            private boolean autoStart;
            private boolean keepScreenOn = false;
            private PlayerView playerView;
            private PlayerControlView controlView;
            private ViewGroup adOverlay;
            private String adTagUrl;
            private ArrayList<VideoAdPlayer.VideoAdPlayerCallback> adCallbacks = new ArrayList<>();
            private String userAgent;

            private IcyCallbacks icyCallbacks;

            /**
             * The URL is the only required value; build() checks it.
             */
            public MediaInfoBuilder(String url) {
                this.url = url;
            }

            public MediaInfoBuilder setRequestOptions(RequestOptions requestOptions) {
                this.requestOptions = requestOptions;
                return this;
            }

            public MediaInfoBuilder setNeedsSeek(boolean needsSeek) {
                this.needsSeek = needsSeek;
                return this;
            }

            public MediaInfoBuilder setNotificationInfo(NotificationInfo notificationInfo) {
                this.notificationInfo = notificationInfo;
                return this;
            }

            public MediaInfoBuilder setPosition(int position) {
                this.position = position;
                return this;
            }

            @Deprecated
            public MediaInfoBuilder setAutoStart(boolean autoStart) {
                this.autoStart = autoStart;
                return this;
            }

            public MediaInfoBuilder setCustomNotification(Notification customNotification) {
                this.customNotification = customNotification;
                return this;
            }

            public MediaInfoBuilder setPlayerView(PlayerView playerView) {
                this.playerView = playerView;
                return this;
            }

            public MediaInfoBuilder setControlView(PlayerControlView controlView) {
                this.controlView = controlView;
                return this;
            }

            public MediaInfoBuilder setAdOverlay(ViewGroup adOverlay) {
                this.adOverlay = adOverlay;
                return this;
            }

            public MediaInfoBuilder setAdTagUrl(String adTagUrl) {
                this.adTagUrl = adTagUrl;
                return this;
            }

            /**
             * Appends to a list that starts empty, so several callbacks can be added.
             */
            public MediaInfoBuilder addAdCallback(VideoAdPlayer.VideoAdPlayerCallback adCallback) {
                this.adCallbacks.add(adCallback);
                return this;
            }

            public MediaInfoBuilder setUserAgent(String userAgent) {
                this.userAgent = userAgent;
                return this;
            }

            public MediaInfoBuilder setIcyCallbacks(IcyCallbacks icyCallbacks) {
                this.icyCallbacks = icyCallbacks;
                return this;
            }

            public MediaInfo build() {
                // StringUtils.isEmpty treats null and "" alike, so both throw; no other field is
                // checked.
                if (StringUtils.isEmpty(url)) {
                    throw new IllegalStateException("url must be set");
                }
                return new MediaInfo(this);
            }

        }

        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            // Only the URL and needsSeek appear, which is what the service's log lines show for
            // media info.
            return url + " | "
                    + needsSeek + " | "
                    ;
        }

        public void setPosition(int position) {
            // Used by tryReconnect to store the position to resume from after reconnecting.
            this.position = position;
        }

    }


    public static class NotificationInfo<T extends Activity> {
        private String title;
        private String text;
        private int smallIcon;
        private Bitmap largeIcon;
        /**
         * Activity class opened from the notification; when null, the app's launch intent is used.
         */
        private Class<T> activity;
        private String channelId;

        public NotificationInfo(NotificationInfoBuilder builder) {
            this.title = builder.title;
            this.text = builder.text;
            this.smallIcon = builder.smallIcon;
            this.largeIcon = builder.largeIcon;
            this.activity = builder.activity;
            this.channelId = builder.channelId;
        }

        public static class NotificationInfoBuilder<T extends Activity> {

            /**
             * The builder has no setter for this, so each built NotificationInfo carries this
             * channel id.
             */
            private String channelId = "10001";
            private String title;
            private String text;
            private int smallIcon;
            private Bitmap largeIcon;
            private Class activity;

            /**
             * Title and text are required by the constructor but may be null.
             */
            public NotificationInfoBuilder(String title, String text) {
                this.title = title;
                this.text = text;
            }

            /**
             * Drawable resource id; it stays 0 when not set.
             */
            public NotificationInfoBuilder setSmallIcon(int smallIcon) {
                this.smallIcon = smallIcon;
                return this;
            }

            public NotificationInfoBuilder setLargeIcon(Bitmap largeIcon) {
                this.largeIcon = largeIcon;
                return this;
            }

            public NotificationInfoBuilder setActivity(Class<T> activity) {
                this.activity = activity;
                return this;
            }

            /**
             * No values are validated; the notification is built as-is in
             * updateForegroundNotification.
             */
            public NotificationInfo build() {
                return new NotificationInfo(this);
            }

        }
    }


}
