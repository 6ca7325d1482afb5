/*
 * Holds the item about to play, with a stream state and a stalled flag, and turns it into an
 * ExoPlayerService.MediaInfo for the service. buildInfo resolves the URL, using the controller's
 * stream URL for StreamDataObject items. It attaches a notification: the shared notifier on
 * Lollipop and later, static legacy artwork before that. It enables seeking unless the item is
 * LIVE, sets the start position in milliseconds from getStartOffset and asks for autostart. Any
 * failure yields null.
 */
package com.pelrivo.android.hitradion1.library.mediaplayer.info;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.pelrivo.android.hitradion1.library.AppResources;
import com.pelrivo.android.hitradion1.library.activity.MainActivity;
import com.pelrivo.android.hitradion1.library.audio.Adjustable;
import com.pelrivo.android.hitradion1.library.mediaplayer.PlayerConnector;
import com.pelrivo.android.hitradion1.library.mediaplayer.data.DataRecord;
import com.pelrivo.android.hitradion1.library.mediaplayer.data.PlayableDataObject;
import com.pelrivo.android.hitradion1.library.mediaplayer.data.StreamDataObject;
import com.pelrivo.android.hitradion1.library.mediaplayer.types.MediaType;
import com.pelrivo.android.hitradion1.library.mediaplayer.types.StreamState;
import com.pelrivo.android.hitradion1.library.mediaplayer.notification.MediaNotification;
import com.pelrivo.media.library.service.ExoPlayerService;

public class MediaInfoBuilder
{
    private static final String TAG = "MediaInfoBuilder";

    private final String zoneId = "[ZONE-ID]";
    private final String listenerId = "[LISTENER-ID]";
    private final String sessionId = "[SESSION-ID]";
    private final String cacheKey = "[CASHE]";

    /**
     * Static, so setNotifier on any instance replaces the notifier for all of them.
     */
    private static MediaNotification notifier;

    private PlayableDataObject data;
    private StreamState state = StreamState.UNSET;
    private boolean stalled = false;

    public MediaInfoBuilder()
    {

    }

    /**
     * Clears state and the stalled flag only; data and the notifier stay set.
     */
    public MediaInfoBuilder reset()
    {
        state = StreamState.UNSET;
        stalled = false;

        return this;
    }

    public MediaType getStreamType()
    {
        return data.getType();
    }

    public StreamState getState()
    {
        return state;
    }

    public MediaInfoBuilder setData(PlayableDataObject data)
    {
        this.data = data;
        return this;
    }

    public PlayableDataObject getData()
    {
        return data;
    }

    /**
     * Volume is used as a resume point in seconds until it reaches balance. Volume 30 with balance
     * 200 gives 30. Volume 200 with balance 200 gives 0, restarting from the beginning.
     */
    public int getStartOffset()
    {
        int position = 0;

        if (data instanceof Adjustable)
        {
            position = ((Adjustable) data).getVolume();

            if (position >= ((Adjustable) data).getBalance()) position = 0;
        }

        return position;
    }


    public MediaNotification getNotifier()
    {
        return notifier;
    }

    public MediaInfoBuilder setNotifier(MediaNotification notifier)
    {
        this.notifier = notifier;
        return this;
    }

    public MediaInfoBuilder setState(StreamState state)
    {
        this.state = state;
        return this;
    }

    public boolean isStalled()
    {
        return stalled;
    }

    public void setStalled(boolean stalled)
    {
        this.stalled = stalled;
    }

    public ExoPlayerService.MediaInfo buildInfo(Context context)
    {
        try
        {
            // StreamDataObject items get their URL from the controller, but the request options
            // below still carry the item's own URL.
            final String url = data instanceof StreamDataObject ? PlayerConnector.getPlayer().getStreamUrl((StreamDataObject) data) : data.getUrl();
            final int startOffset = getStartOffset();

            ExoPlayerService.MediaInfo.MediaInfoBuilder builder = new ExoPlayerService.MediaInfo.MediaInfoBuilder(url);

            builder.setRequestOptions(new DataRecord(data.getName(), data.getSubTitle(), data.getUrl()));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // The shared notifier gets this context and its built notification is attached.
                builder.setCustomNotification(PlayerConnector.getNotifier().setContext(context).buildNotification());
            }
            else
            {
                builder.setNotificationInfo(buildLegacyArtwork(context));
            }
            builder.setNeedsSeek((data.getType() != MediaType.LIVE));
            // The offset is in seconds and the builder takes milliseconds: 30 becomes 30,000.
            builder.setPosition(startOffset * 1000);
            builder.setAutoStart(true);

            return builder.build();
        }
        catch (Exception ex)
        {
            Log.w(TAG, ex);
        }

        // Callers must handle null, which is returned after any exception above.
        return null;
    }

    private ExoPlayerService.NotificationInfo buildLegacyArtwork(Context context)
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) return null;

            // The large icon is decoded from a drawable resource; the title and subtitle come from
            // fixed string resources rather than from the item.
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), AppResources.Drawable.ic_notification_large);

            String title = context.getString(AppResources.StringRes.player_notification_title);
            String subTitle = context.getString(AppResources.StringRes.app_name);

            ExoPlayerService.NotificationInfo.NotificationInfoBuilder builder = new ExoPlayerService.NotificationInfo.NotificationInfoBuilder<>(title, subTitle);

            builder.setSmallIcon(AppResources.Drawable.ic_notification);
            builder.setLargeIcon(bitmap);
            builder.setActivity(MainActivity.class);

            return builder.build();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();

        }

        return null;
    }
}
