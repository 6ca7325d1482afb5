/*
 * Extends PlayableQueue with four listener tables, one per event kind. Each listener is stored
 * with an optional item filter. An event reaches a listener when the filter is null, has the same
 * did as the event's item, or both are LIVE. Some add methods replay current state at once. Beyond
 * dispatch, the notify methods have side effects. Item changes update the notification and store
 * position and duration for Mixer items in PlayerRegistry. Progress changes clear the stalled flag
 * and record a resume point on Adjustable items.
 */
package com.pelrivo.android.hitradion1.library.mediaplayer.events.dispatch;

import android.util.Log;

import com.pelrivo.android.hitradion1.library.Application;
import com.pelrivo.android.hitradion1.library.audio.Adjustable;
import com.pelrivo.android.hitradion1.library.audio.Mixer;
import com.pelrivo.android.hitradion1.library.mediaplayer.PlaybackService;
import com.pelrivo.android.hitradion1.library.mediaplayer.PlayerConnector;
import com.pelrivo.android.hitradion1.library.mediaplayer.callback.OnItemChangedListener;
import com.pelrivo.android.hitradion1.library.mediaplayer.callback.OnItemFlaggedListener;
import com.pelrivo.android.hitradion1.library.mediaplayer.callback.OnItemPreparedListener;
import com.pelrivo.android.hitradion1.library.mediaplayer.callback.OnItemRemovedListener;
import com.pelrivo.android.hitradion1.library.mediaplayer.data.PlayableDataObject;
import com.pelrivo.android.hitradion1.library.mediaplayer.types.MediaType;
import com.pelrivo.android.hitradion1.library.mediaplayer.playback.PlayerRegistry;

import java.util.HashMap;
import java.util.Map;

public class ListenerRegistry extends PlayableQueue
{
    private static final String TAG = "ListenerRegistry";

    /**
     * Key is the listener and value its filter item; adding the same listener again replaces its
     * filter. HashMap gives no dispatch order.
     */
    private HashMap<OnItemChangedListener, PlayableDataObject> streamListeners = new HashMap<>();
    private HashMap<OnItemRemovedListener, PlayableDataObject> trackListeners = new HashMap<>();
    private HashMap<OnItemFlaggedListener, PlayableDataObject> progressListeners = new HashMap<>();
    private HashMap<OnItemPreparedListener, PlayableDataObject> bufferListeners = new HashMap<>();

    public void addStreamListener(OnItemChangedListener listener, PlayableDataObject data)
    {
        streamListeners.put(listener, data);
        // The callback fires at once; with a null item it receives null and false.
        listener.onItemChanged(data, (data != null && data.isPlaying()));
    }

    public void removeStreamListener(OnItemChangedListener listener)
    {
        if(streamListeners.containsKey(listener)) streamListeners.remove(listener);
    }

    public void addTrackListener(OnItemRemovedListener listener, PlayableDataObject data)
    {
        trackListeners.put(listener, data);

        // The current state is replayed only for an item that is current or LIVE.
        if(data != null && (data.isCurrent() || data.getType() == MediaType.LIVE))
        {
            listener.onItemRemoved(data);
        }
    }

    public void removeTrackListener(OnItemRemovedListener listener)
    {
        if(trackListeners.containsKey(listener)) trackListeners.remove(listener);
    }

    public void addProgressListener(OnItemFlaggedListener listener, PlayableDataObject data)
    {
        progressListeners.put(listener, data);

        // The flagged state with finish false is replayed only for an item that is not current.
        if(data != null && !data.isCurrent())
        {
            listener.onItemFlagged(data, false);
        }
    }

    public void removeProgressListener(OnItemFlaggedListener listener)
    {
        if(progressListeners.containsKey(listener)) progressListeners.remove(listener);
    }

    public void addBufferListener(OnItemPreparedListener listener, PlayableDataObject data)
    {
        // Unlike the other add methods, no immediate callback is made.
        bufferListeners.put(listener, data);
    }

    public void removeBufferListener(OnItemPreparedListener listener)
    {
        if(bufferListeners.containsKey(listener)) bufferListeners.remove(listener);
    }

    public void notifyStreamChanged(PlayableDataObject data, boolean isPlaying)
    {
        for(Map.Entry<OnItemChangedListener, PlayableDataObject> entry : streamListeners.entrySet())
        {
            // listeners without an item, for the same item, or live listeners on a live item
            if(entry.getValue() == null || data.getDid().equals(entry.getValue().getDid())
                    || (entry.getValue().getType() == MediaType.LIVE && data.getType() == MediaType.LIVE))
            {
                try
                {
                    // Each listener is in its own try, so one failing listener does not stop the
                    // rest.
                    entry.getKey().onItemChanged(data, isPlaying);
                }
                catch (Exception ex)
                {
                    Log.w(TAG, ex);
                }
            }
        }
    }

    public void notifyItemChanged(PlayableDataObject data)
    {
        // The notification is updated before any listener runs, even when no listener matches.
        PlayerConnector.getPlayer().getNotificationBuilder().update();

        for(Map.Entry<OnItemRemovedListener, PlayableDataObject> entry : trackListeners.entrySet())
        {
            if(entry.getValue() == null || data.getDid().equals(entry.getValue().getDid())
                    || (entry.getValue().getType() == MediaType.LIVE && data.getType() == MediaType.LIVE))
            {
                try
                {
                    entry.getKey().onItemRemoved(data);
                }
                catch (Exception ex)
                {
                    Log.w(TAG, ex);
                }
            }
        }

        // Statistics are taken from the queue's head item, not from the data argument.
        saveStatistics(PlayerConnector.getPlayer().getCurrentItem());
    }

    public void notifyProgressChanged(PlayableDataObject data, boolean finish)
    {

        // Clears the flag that StreamListener.onPlaybackStarted sets.
        PlayerConnector.getPlayer().getQueue().setStalled(false);

        if (data instanceof Adjustable)
        {
            // For Adjustable items the did must parse as an int. Otherwise NumberFormatException
            // leaves this method before any listener is notified.
            int groupId = Integer.parseInt(data.getDid());
            PlayerRegistry.get(Application.getInstance(), groupId).stop();

            // Balance is the resume mark that MediaInfoBuilder.getStartOffset compares volume
            // against. On finish it equals volume, so the next start offset is 0. On a stop at
            // 95,400 ms it becomes 95 seconds.
            if(finish)
            {
                ((Adjustable)data).setBalance(((Adjustable)data).getVolume());
            }
            else
            {
                ((Adjustable)data).setBalance((int) (PlayerConnector.getPlayer().getPosition() / 1000L));
            }
        }

        // After PlaybackService.onTaskRemoved has cancelled the notification, it is not refreshed
        // again.
        if(!PlaybackService.taskRemoved)
        {
            PlayerConnector.getPlayer().getNotificationBuilder().refresh();
        }

        for(Map.Entry<OnItemFlaggedListener, PlayableDataObject> entry : progressListeners.entrySet())
        {
            if(entry.getValue() == null || data.getDid().equals(entry.getValue().getDid())
                    || (entry.getValue().getType() == MediaType.LIVE && data.getType() == MediaType.LIVE))
            {
                try
                {
                    entry.getKey().onItemFlagged(data, finish);
                }
                catch (Exception ex)
                {
                    Log.w(TAG, ex);
                }
            }
        }
    }

    public void notifyBufferChanged(PlayableDataObject data)
    {
        // One try wraps the whole loop, so an exception from one listener skips every listener
        // after it.
        try
        {
            for (Map.Entry<OnItemPreparedListener, PlayableDataObject> entry : bufferListeners.entrySet())
            {
                if (entry.getValue() == null || data.getDid().equals(entry.getValue().getDid())
                        || (entry.getValue().getType() == MediaType.LIVE && data.getType() == MediaType.LIVE))
                {
                    entry.getKey().onItemPrepared(data);
                }
            }
        }
        catch (Exception ex)
        {
            Log.w(TAG, ex);
        }
    }

    /**
     * The Mixer item's did is used as the PlayerRegistry group id; its position and duration are
     * stored and then saved.
     */
    private void saveStatistics(PlayableDataObject data)
    {
        if (data instanceof Mixer)
        {
            int groupId = Integer.parseInt(data.getDid());

            Application context = Application.getInstance();
            int position = ((Mixer) data).getPosition();
            int duration = ((Mixer) data).getDuration();

            PlayerRegistry.get(context, groupId).setPosition(position);
            PlayerRegistry.get(context, groupId).setMax(duration);
            PlayerRegistry.get(context, groupId).save();
        }
    }
}
