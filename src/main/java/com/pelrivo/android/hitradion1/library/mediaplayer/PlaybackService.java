/*
 * A sticky started service that records when the app's task is removed. On removal it cancels the
 * media notification, stops itself and leaves the shared taskRemoved flag set, which blocks later
 * notification refreshes.
 */
package com.pelrivo.android.hitradion1.library.mediaplayer;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.pelrivo.android.hitradion1.library.mediaplayer.notification.MediaNotification;

public class PlaybackService extends Service
{
    /**
     * Static and process-wide. Each start command clears it, task removal sets it, and
     * ListenerRegistry.notifyProgressChanged reads it.
     */
    public static boolean taskRemoved = false;

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId)
    {
        taskRemoved = false;

        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }
    @Override
    public final IBinder onBind(Intent intent)
    {
        // Returning null means clients cannot bind; the service only runs as a started service.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        taskRemoved = true;

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(MediaNotification.getInstance().getNotificationId());

        try
        {
            stopService(new Intent(this, getClass()));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        // Service.onTaskRemoved first exists at API 14, so the superclass call is guarded by
        // version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            super.onTaskRemoved(rootIntent);
        }
    }
}
