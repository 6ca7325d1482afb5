/*
 * Drives playback of one playable item through ExoPlayerService and reports buffering, progress
 * and stream changes to listeners through inherited notify methods. Items are wrapped in
 * MediaInfoBuilder objects that carry the item and the shared MediaNotification. queue holds the
 * builder that play() last set up and reads from, and currentItem holds a builder kept by load and
 * setQueue. play() rebuilds queue from the current item and then does one of two things: if the
 * service is bound, it passes the media info to the service and starts it; if not, it starts the
 * service and sets pendingStart so that setService can call play() again. A context must be stored
 * by load or play(Context) before play, seekBy or getStreamUrl run, and stop or release end
 * playback and free the named player lock.
 */
package com.pelrivo.android.hitradion1.library.mediaplayer.service;

import org.apache.commons.lang3.StringUtils;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.pelrivo.android.hitradion1.library.Application;
import com.pelrivo.android.hitradion1.library.R;
import com.pelrivo.android.hitradion1.library.activity.MainActivity;
import com.pelrivo.android.hitradion1.library.mediaplayer.PlayerConnector;
import com.pelrivo.android.hitradion1.library.mediaplayer.info.MediaInfoBuilder;
import com.pelrivo.android.hitradion1.library.mediaplayer.callback.OnItemPreparedListener;
import com.pelrivo.android.hitradion1.library.mediaplayer.events.dispatch.ListenerRegistry;
import com.pelrivo.android.hitradion1.library.mediaplayer.data.PlayableDataObject;
import com.pelrivo.android.hitradion1.library.mediaplayer.data.StreamDataObject;
import com.pelrivo.android.hitradion1.library.mediaplayer.types.MediaType;
import com.pelrivo.android.hitradion1.library.mediaplayer.types.StreamState;
import com.pelrivo.android.hitradion1.library.mediaplayer.log.PlayerLogger;
import com.pelrivo.android.hitradion1.library.mediaplayer.notification.MediaNotification;
import com.pelrivo.android.hitradion1.library.mediaplayer.playback.PlayerRegistry;
import com.pelrivo.android.library.util.NetworkUtils;
import com.pelrivo.android.library.util.Preferences;
import com.pelrivo.android.library.util.PlayerLock;
import com.pelrivo.media.library.service.ExoPlayerService;

public class PlaybackController extends ListenerRegistry {

    private static final String TAG = "PlaybackController";
    /**
     * Bound playback service: null until setService receives an ExoPlayerService, and null again
     * after setService(null).
     */
    private ExoPlayerService service;
    /**
     * Builder that load creates only when none exists and that setQueue updates for non-audio
     * items; playCurrent plays its data.
     */
    private MediaInfoBuilder currentItem;
    /**
     * Starts as an empty builder, so the getters and stop or release can use it before any item is
     * loaded.
     */
    private MediaInfoBuilder queue = new MediaInfoBuilder();
    /**
     * Context from the last load or play(Context) call; play, getStreamUrl and seekBy rely on it
     * being set.
     */
    private Context context;
    /**
     * Set when play() runs without a bound service; setService then calls play() again, and a
     * successful play clears it.
     */
    private boolean pendingStart;
    /**
     * Listener and item held by prepare(listener, item) until a service is bound; setService fires
     * the listener once and then drops it.
     */
    private OnItemPreparedListener preparedListener;
    private PlayableDataObject preparedItem;

    /**
     * Loads the data of currentItem again and plays it only when currentItem reports isStalled.
     * With no currentItem or no data it does nothing and still returns this for chaining.
     */
    public PlaybackController playCurrent() {
        if (currentItem != null && currentItem.getData() != null) {
            PlayableDataObject item = currentItem.getData();
            load(context, item);
            if (currentItem.isStalled()) {
                play();
            }
        }
        return this;
    }

    /**
     * queue always becomes the argument. For a non-audio builder, currentItem takes the argument
     * when currentItem is null; otherwise it takes the builder that queue held before this call,
     * so it trails one step behind. Audio builders leave currentItem as is. Example: with queue A
     * and currentItem X, setQueue(B) for a non-audio B gives currentItem A and queue B.
     */
    public PlaybackController setQueue(MediaInfoBuilder currentItem) {
        if (currentItem.getStreamType() != MediaType.AUDIO) {
            if (this.currentItem == null) {
                this.currentItem = currentItem;
            } else {
                this.currentItem = queue;
            }
        }
        this.queue = currentItem;
        return this;
    }

    /**
     * Stores the context and builds currentItem from startStream only when none exists yet, so a
     * later load does not replace it. push receives startStream even when it is null.
     */
    public PlaybackController load(Context context, PlayableDataObject startStream) {
        this.context = context;
        if (currentItem == null && startStream != null) {
            currentItem = createItem(context, startStream);
        }
        push(startStream);
        return this;
    }

    /**
     * Makes the stream the app's current item (the one an error falls back to) and loads it.
     */
    public PlaybackController setStream(Context context, StreamDataObject stream) {
        Application.getInstance().setCurrentDataObject(stream);
        return load(context, stream);
    }

    /**
     * Wraps data in a new builder and points it at the MediaNotification singleton. Every builder
     * therefore shares one notifier, and each call overwrites the title, subtitle and artwork set
     * for earlier builders. The item's sub-title becomes the notification title and its name
     * becomes the subtitle.
     */
    private MediaInfoBuilder createItem(Context context, PlayableDataObject data) {
        MediaInfoBuilder info = new MediaInfoBuilder();
        info.setData(data);
        MediaNotification builder = MediaNotification.getInstance();
        builder.setContext(context);
        if (data != null) {
            builder.setTitle(data.getSubTitle());
            builder.setSubtitle(data.getName());
            // Artwork is set only on Lollipop and above: the cover URL when it is non-empty and
            // not the literal text "null", otherwise the item's drawable resource.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!StringUtils.isEmpty(data.getCover()) && !StringUtils.equals("null", data.getCover())) {
                    builder.setArtworkUrl(data.getCover());
                } else {
                    builder.loadLargeIcon(data.getCoverResId(context));
                }
            }
        } else {
            // With no data, the notification text and artwork are cleared instead.
            builder.setTitle("");
            builder.setSubtitle("");
            builder.setArtworkUrl(null);
        }
        return info.setNotifier(builder);
    }

    /**
     * A null service means unbinding: the field is cleared and the method returns at once, keeping
     * any pending start or prepared listener for the next binding. A service of another class
     * leaves the field unchanged but still runs the pending steps below.
     */
    public void setService(Service service) {
        if (service == null) {
            this.service = null;
            return;
        }
        if (service instanceof ExoPlayerService) {
            this.service = (ExoPlayerService) service;
        }
        if (pendingStart) {
            play();
        }
        if (preparedListener != null) {
            // The listener is cleared before it is called, so it fires once for each
            // prepare(listener, item) registration.
            OnItemPreparedListener listener = preparedListener;
            preparedListener = null;
            listener.onItemPrepared(preparedItem);
        }
    }

    public ExoPlayerService getService() {
        return service;
    }

    public MediaInfoBuilder getQueue() {
        return queue;
    }

    /**
     * Empties queue, then pushes the playable that the Application currently holds.
     */
    public void restartFromApplication() {
        queue.reset();
        push(Application.getInstance().getCurrentPlayable());
    }

    /*
     * ************************** T H E   P L A Y E R   P A R T *****************************
     */

    public MediaNotification getNotificationBuilder() {
        return queue.getNotifier();
    }

    /**
     * Reads the isStalled flag of queue, the same flag that playCurrent checks on currentItem.
     */
    public boolean isPrepared() {
        return queue != null ? queue.isStalled() : false;
    }

    public boolean isPlaying() {
        return getService() != null ? getService().isPlaying() : false;
    }

    public boolean isPreparing() {
        // Buffering counts only while a service is bound; when unbound this reports false rather
        // than failing.
        return queue != null && getService() != null ? getService().isBuffering() : false;
    }

    /**
     * The player has an item going: the service plays it or buffers it.
     */
    public boolean isActive() {
        return isPlaying() || isPreparing();
    }

    /**
     * The player's current item is the one the service is busy with.
     */
    public boolean isCurrent() {
        return getCurrentItem() != null && getCurrentItem().isCurrent();
    }

    /**
     * Plays the current item now if the service is bound, else as soon as it is.
     */
    public void prepare() {
        if (getService() != null) {
            play();
        } else {
            markPendingStart();
        }
    }

    /**
     * Tells the listener once the service is bound and the item can be played.
     */
    public void prepare(OnItemPreparedListener listener, PlayableDataObject item) {
        if (getService() != null) {
            listener.onItemPrepared(item);
        } else {
            // A listener stored here replaces any earlier one still waiting, so only the last one
            // is called by setService.
            preparedListener = listener;
            preparedItem = item;
        }
    }

    /**
     * Plays the current item with the given context (a receiver's or the app's).
     */
    public void play(Context context) {
        this.context = context;
        play();
    }

    /**
     * Loads the current item again and plays it: its media infos, and so its URL, are built anew.
     */
    public void reload() {
        // prepare() runs on the controller that load returns, so playback starts now or as soon as
        // the service binds.
        load(context, getCurrentItem()).prepare();
    }

    public void play() {
        Log.d(TAG, "inside play()");
        try {
            Intent intent = new Intent(context, ExoPlayerService.class);
            // Binding goes through the application context when PlayerConnector reports no
            // connection; the service field stays null until setService runs.
            if (!PlayerConnector.connected) {
                Log.d(TAG, "Service is not connected, trying to bind now");
                PlayerConnector.bind(context.getApplicationContext());
            }
            // A fresh builder made from the current item replaces queue on every call, which also
            // rewrites the shared notification text.
            PlayableDataObject item = getCurrentItem();
            MediaInfoBuilder info = createItem(context, item);
            setQueue(info);
            // The media info is built before the service check, so a failure here skips both
            // branches and lands in the catch block.
            ExoPlayerService.MediaInfo mediaInfo = queue.buildInfo(context);
            // The service is not bound yet, so start it
            if (getService() == null) {
                ContextCompat.startForegroundService(context, intent);
            }
            if (getService() == null) {
                // Playback starts once the service is connected
                pendingStart = true;
                // Listeners get a buffering update for the item that is waiting to start.
                notifyBufferChanged(queue.getData());
            } else {
                // With a custom notification the service is started again as a foreground service;
                // without one it is started with startService.
                if (mediaInfo.getCustomNotification() != null) {
                    Intent service = new Intent(this.context, ExoPlayerService.class);
                    ContextCompat.startForegroundService(this.context, service);
                } else {
                    Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification_large);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "10001")
                            .setSmallIcon(R.drawable.ic_notification)
                            .setContentTitle(context.getString(R.string.player_notification_title))
                            .setContentText(context.getString(R.string.app_name));
                    if (icon != null) {
                        builder.setLargeIcon(icon);
                    }
                    Intent notificationIntent = new Intent(context, MainActivity.class);
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setContentIntent(resultPendingIntent);
                    context.startService(new Intent(this.context, ExoPlayerService.class));
                }
                // When queue reports isStalled, listeners get a progress update with false before
                // playback begins.
                if (isPrepared()) {
                    notifyProgressChanged(queue.getData(), false);
                }
                // Volume is reset to full and the new media info is set before play(), so the
                // service has this item's info when playback starts.
                getService().setVolume(1.0F);
                getService().setMediaInfos(mediaInfo);
                // The named lock is acquired only when it is not already held, so repeated play()
                // calls do not acquire it twice.
                if (!PlayerLock.isAcquired(context.getString(R.string.player_lock))) {
                    PlayerLock.acquire(context.getString(R.string.player_lock), context);
                }
                logPlaybackValues();
                notifyStreamChanged(queue.getData(), true);
                // Cleared before the service plays, so a later setService does not start this item
                // a second time.
                pendingStart = false;
                getService().play();
            }
        } catch (Exception e) {
            notifyBufferChanged(queue.getData());
            Log.w(TAG, e);
        }
    }

    /**
     * Stops playback, ends the service with stopSelf, releases the player lock only if it is held,
     * and marks queue STREAM_IDEAL.
     */
    public void stop() {
        if (getService() != null) {
            getService().stop();
            getService().stopSelf();
        }
        if (PlayerLock.isHeld(Application.getInstance().getString(R.string.player_lock))) {
            PlayerLock.release(Application.getInstance().getString(R.string.player_lock));
            PlayerLock.cleanUp();
        }
        queue.setState(StreamState.STREAM_IDEAL);
    }

    /**
     * Same steps as stop, except that the service is only stopped and not ended with stopSelf.
     */
    public void release() {
        if (getService() != null) {
            getService().stop();
        }
        if (PlayerLock.isHeld(Application.getInstance().getString(R.string.player_lock))) {
            PlayerLock.release(Application.getInstance().getString(R.string.player_lock));
            PlayerLock.cleanUp();
        }
        queue.setState(StreamState.STREAM_IDEAL);
    }

    public long getPosition() {
        // Returns 0 while no service is bound.
        return service != null ? service.getCurrentPosition() : 0;
    }

    /**
     * Seconds are sent to the service as milliseconds: 15 becomes 15000 and -10 becomes -10000.
     * The same seconds go to the PlayerRegistry entry for the current item's did, which must parse
     * as a decimal integer or parseInt throws. While unbound, nothing happens.
     */
    public void seekBy(int seconds) {
        if (getService() != null) {
            getService().seek(true, seconds * 1000);
            int did = Integer.parseInt(getCurrentItem().getDid());
            PlayerRegistry.get(context, did).seekBy(seconds);
        }
    }

    /**
     * Logged at INFO, so it appears under FULL or BASIC. It reads the data of queue without a null
     * check, so queue must hold an item.
     */
    private void logPlaybackValues() {
        String mediaInfo = "the player will play with these values:\n";
        mediaInfo += "type: \t\t\t" + queue.getData().getType() + "\n";
        mediaInfo += "url:  \t\t\t" + queue.getData().getUrl() + "\n";
        mediaInfo += "startPosition:\t" + queue.getStartOffset() + "\n";
        mediaInfo += "state:\t\t\t" + queue.getState() + "\n";
        mediaInfo += "dataObject:  \t" + queue.getData();
        PlayerLogger.log(Log.INFO, TAG, mediaInfo, null);
    }

    /**
     * Defers playback: the next setService call with a service runs play().
     */
    public void markPendingStart() {
        pendingStart = true;
    }


    /**
     * Chooses between the HQ and LQ MP3 URLs; StringUtils.isEmpty treats null and "" alike. If HQ
     * is empty, the LQ URL is returned even when it is empty too; if only LQ is empty, HQ is
     * returned. With both present, Wi-Fi gives HQ. On other networks HQ is returned only when
     * HQ_STREAM_ONLY_IN_WLAN is false, and that preference defaults to true. Example: both URLs
     * set, mobile data, preference never saved, gives LQ. Needs the stored context.
     */
    @SuppressLint("MissingPermission")
    public String getStreamUrl(StreamDataObject stream) {
        if (StringUtils.isEmpty(stream.getMp3HqUrl())) {
            return stream.getMp3LqUrl();
        } else if (StringUtils.isEmpty(stream.getMp3LqUrl())) {
            return stream.getMp3HqUrl();
        } else {
            if (NetworkUtils.isWifiConnected(context.getApplicationContext()) == true) {
                return stream.getMp3HqUrl();
            } else {
                if (!Preferences.getBoolean(context, "HQ_STREAM_ONLY_IN_WLAN", Boolean.TRUE)) {
                    return stream.getMp3HqUrl();
                } else {
                    return stream.getMp3LqUrl();
                }
            }
        }
    }
}
