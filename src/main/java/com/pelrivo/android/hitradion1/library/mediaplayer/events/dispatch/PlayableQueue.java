/*
 * A two-slot history of played items, newest at index 0, plus PlayerEventListener subscribers.
 * push() inserts the new item, notifies item selection, then fires a type change only when the
 * type differs from the previous item's or no previous item exists. Only after that does it trim
 * the list back to two. New listeners get the current type and item replayed immediately.
 */
package com.pelrivo.android.hitradion1.library.mediaplayer.events.dispatch;

import android.util.Log;

import com.pelrivo.android.hitradion1.library.mediaplayer.callback.PlayerEventListener;
import com.pelrivo.android.hitradion1.library.mediaplayer.data.PlayableDataObject;
import com.pelrivo.android.hitradion1.library.mediaplayer.types.MediaType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PlayableQueue
{
    private static final String TAG = "PlayableQueue";

    /**
     * At most two entries after each push: the current item and the one before.
     */
    private ArrayList<PlayableDataObject> items = new ArrayList<>(2);
    private HashMap<PlayerEventListener, MediaType> listeners = new HashMap<>();

    public PlayableQueue()
    {

    }

    public PlayableDataObject getCurrentItem()
    {
        return (items != null && !items.isEmpty()) ? items.get(0) : null;
    }

    protected void push(PlayableDataObject obj)
    {
        // Example: [A] becomes [B, A] after pushing B. Pushing C gives [C, B, A], and index 2 is
        // then removed, leaving [C, B]. Listeners notified during the push can therefore see three
        // entries.
        items.add(0, obj);

        notifyItemSelected(obj);
        notifyTypeChange();

        if(items.size() > 2) items.remove(2);
    }

    public boolean hasItems()
    {
        return items != null && !items.isEmpty();
    }

    public void notifyTypeChange()
    {
        if(!hasItems()) return;

        // With a single item the type always counts as changed. With two items it fires only when
        // the head's type differs from its predecessor's.
        if(items.size() < 2)
        {
            if(items.size() > 0) notifyTypeChanged(items.get(0).getType());
        }
        else if(items.get(0).getType() != items.get(1).getType())
        {
            notifyTypeChanged(items.get(0).getType());
        }
    }

    public void addListener(PlayerEventListener listener, MediaType type)
    {
        // Re-adding a listener overwrites its stored MediaType.
        listeners.put(listener, type);

        if(hasItems())
        {
            try
            {
                // Replay order is state first, then item, matching the order push uses.
                listener.onStateChanged(getCurrentItem().getType());
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }

        if(getCurrentItem() != null)
        {
            try
            {
                listener.onItemSelected(getCurrentItem());
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void removeListener(PlayerEventListener listener)
    {
        if(listeners.containsKey(listener))
        {
            listeners.remove(listener);
        }
    }

    private void notifyTypeChanged(MediaType type)
    {
        for(Map.Entry<PlayerEventListener, MediaType> entry : listeners.entrySet())
        {
            try
            {
                entry.getKey().onStateChanged(type);
            }
            catch (Exception ex)
            {
                Log.w(TAG, ex);
            }
        }
    }

    private void notifyItemSelected(PlayableDataObject obj)
    {
        for(Map.Entry<PlayerEventListener, MediaType> entry : listeners.entrySet())
        {
            try
            {
                entry.getKey().onItemSelected(obj);
            }
            catch (Exception ex)
            {
                Log.w(TAG, ex);
            }
        }
    }
}
