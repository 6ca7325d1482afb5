/*
 * A process-wide singleton that owns the PlaybackController and a single StreamListener, and
 * connects them to ExoPlayerService. bind() starts binding through the shared static connection.
 * When the service connects, its instance is handed to the controller and the StreamListener is
 * registered for playback callbacks. unbind() detaches the listener and releases the binding. A
 * disconnect stops the service and clears it from the controller, so the controller must cope with
 * a null service in between.
 */
package com.pelrivo.android.hitradion1.library.mediaplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.pelrivo.android.hitradion1.library.mediaplayer.data.PlayableDataObject;
import com.pelrivo.android.hitradion1.library.mediaplayer.events.dispatch.PlayableQueue;
import com.pelrivo.android.hitradion1.library.mediaplayer.events.dispatch.StreamListener;
import com.pelrivo.android.hitradion1.library.mediaplayer.notification.MediaNotification;
import com.pelrivo.android.hitradion1.library.mediaplayer.service.PlaybackController;
import com.pelrivo.media.library.service.ExoPlayerService;

public class PlayerConnector
{
    private static final String TAG = "PlayerConnector";

    private static final PlayerConnector INSTANCE = new PlayerConnector();

    private PlaybackController player = new PlaybackController();
    private StreamListener streamListener = new StreamListener();

    /**
     * Set by bind() and cleared by unbind(); it decides whether unbindService may be called.
     */
    public static boolean bindRequested = false;
    public static boolean connected = false;

    private PlayerConnector()
    {

    }

    public static PlayerConnector getInstance()
    {
        return INSTANCE;
    }

    public static PlaybackController getPlayer()
    {
        // The lock covers only the read of the field; calls made on the returned controller are
        // not synchronized.
        synchronized (INSTANCE)
        {
            return INSTANCE.player;
        }
    }

    public static MediaNotification getNotifier()
    {
        // Delegates to the controller, so every caller shares the controller's single notification
        // builder.
        return getPlayer().getNotificationBuilder();
    }

    /**
     * The player's items: the current one first, then the one before
     */
    public PlayableQueue getPlaylist()
    {
        // The controller itself is returned under its PlayableQueue type, so the queue and the
        // player are the same object.
        return player;
    }

    /**
     * The item the player has handed to the service
     */
    public PlayableDataObject getActiveItem()
    {
        // Reads the item from the controller's MediaInfoBuilder, which may differ from the queue's
        // head item.
        return player.getQueue().getData();
    }

    public boolean isActive()
    {
        return player.isActive();
    }

    public boolean isPlaying()
    {
        return player.isPlaying();
    }

    public void seekBy(int seconds)
    {
        player.seekBy(seconds);
    }

    public static void bind(Context context)
    {
        // BIND_ADJUST_WITH_ACTIVITY ties the service's process priority to the binding activity's
        // visibility.
        context.bindService(new Intent(context, ExoPlayerService.class), connection, Context.BIND_ADJUST_WITH_ACTIVITY);
        bindRequested = true;
    }

    public static void unbind(Context context)
    {
        // The listener can be removed only after a connection has handed the service to the
        // controller.
        if (getPlayer().getService() != null)
        {
            getPlayer().getService().unregisterListener(INSTANCE.streamListener);
        }
        if (bindRequested)
        {
            // Skipped unless bind() was called, because Android throws IllegalArgumentException
            // when unbinding a connection that was never bound.
            context.unbindService(connection);
        }

        bindRequested = false;
    }

    /**
     * Static and shared, so bind and unbind from any Context refer to the same connection object.
     */
    private static ServiceConnection connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            Log.d(TAG, "service connected");

            connected = true;

            // The binder must be ExoPlayerService's PlaybackBinder; any other binder causes a
            // ClassCastException here.
            getPlayer().setService(((ExoPlayerService.PlaybackBinder) service).getService());
            getPlayer().getService().registerListener(INSTANCE.streamListener);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Log.d(TAG, "service disconnected");

            connected = false;

            // The service is stopped through the controller before the reference is cleared, so
            // this runs only while setService has left a non-null service.
            getPlayer().getService().stop();
            getPlayer().setService(null);
        }
    };
}
