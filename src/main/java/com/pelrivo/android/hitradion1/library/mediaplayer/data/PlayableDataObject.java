/*
 * Base class for media items whose fields live in DataObject's string key-value store, read and
 * written through getValue and putValue under fixed keys such as "name", "cover" and "key".
 * Subclasses supply the media type, URL, fallback cover resource and play/stop behaviour. The
 * state queries compare this item with the data held by the shared player from PlayerConnector.
 */
package com.pelrivo.android.hitradion1.library.mediaplayer.data;

import android.content.Context;
import android.util.Log;

import com.pelrivo.android.hitradion1.library.mediaplayer.PlayerConnector;
import com.pelrivo.android.hitradion1.library.mediaplayer.types.MediaType;
import com.pelrivo.android.library.data.DataObject;
import com.pelrivo.android.library.util.Preferences;

import org.apache.commons.lang3.StringUtils;

public abstract class PlayableDataObject extends DataObject {
    public final String tag = PlayableDataObject.class.getSimpleName();

    public PlayableDataObject() {
        super();
    }

    /**
     * Builds a copy from an existing DataObject by passing its key, parent, children and values to
     * the DataObject constructor.
     */
    public PlayableDataObject(final DataObject dataObject) {
        super(dataObject.getKey(), dataObject.getParent(), dataObject.getChildren(), dataObject.getValues());
    }

    @Override
    public String getKey() {
        // The key comes from the "tid" value rather than the key passed to the constructor;
        // StreamDataObject overrides this again.
        return getValue("tid");
    }

    public void setCover(String coverUrl) {
        putValue("cover", coverUrl);
    }

    public String getCover() {
        final String coverUrl = getValue("cover");
        // An empty or missing cover value yields null rather than "", so callers can test for null
        // and fall back to a drawable resource.
        return StringUtils.isNotEmpty(coverUrl) ? getValue("cover") : null;
    }

    public String getIcon() {
        final String iconUrl = getValue("icon");
        return StringUtils.isNotEmpty(iconUrl) ? getValue("icon") : null;
    }

    /**
     * The item was started: it is remembered as the last played one.
     */
    public void notifyStarted(Context context) {
        // Stores getKey(), which is the "k1" value for a StreamDataObject.
        Preferences.putString(context, "LAST_PLAYED_STREAM", getKey());
    }

    public String getHeaderName() {
        return getValue("header_name");
    }

    public void setName(String name) {
        putValue("name", name);
    }

    public String getName() {
        return getValue("name");
    }

    public void setSubTitle(String subTitle) {
        putValue("sub_title", subTitle);
    }

    public String getSubTitle() {
        return getValue("sub_title");
    }

    public abstract MediaType getType();

    public abstract String getUrl();

    public abstract int getCoverResId(Context context);

    public abstract boolean play(Context context);

    public abstract void stop();

    public String getStreamKey() {
        return getValue("key");
    }

    public String getDid() {
        return getValue("did");
    }

    @Override
    public String toString() {
        // Joins name and subtitle with no separator, for example "Hits" and "Live" become
        // "HitsLive"; a missing part prints as "null".
        return getName() + getSubTitle();
    }

    public boolean isCurrent() {
        // Only an active player can make an item current; otherwise the result is false.
        if (PlayerConnector.getPlayer().isActive()) {
            final PlayableDataObject currentDataObject = PlayerConnector.getPlayer().getQueue().getData();
            if (currentDataObject != null) {
                // Matching is by stream key, so a different instance with the same key also counts
                // as current.
                return getStreamKey().equals(currentDataObject.getStreamKey());
            } else {
                Log.w(getClass().getSimpleName(), new NullPointerException("the player does not have any data object assigned to it."));
            }
        }
        return false;
    }

    public boolean isPlaying() {
        // Unlike isCurrent, this tests object identity with ==, so only the exact instance loaded
        // in the queue can report true.
        return PlayerConnector.getPlayer().getQueue().getData() == this && PlayerConnector.getPlayer().isPlaying();
    }

    public boolean isSeekable() {
        return getType() != MediaType.LIVE;
    }

    public boolean isLive() {
        return getType() == MediaType.LIVE;
    }

    public void setAdCompleted(boolean adCompleted) {
        // Stored as the string "true" or "false", because the value store holds strings.
        putValue("adCompleted", String.valueOf(adCompleted));
    }
}
