/*
 * Turns a DataObject describing a radio stream into something the shared player can play. The
 * constructor parses a JSON string stored under "data" and copies selected fields into the value
 * store under the keys read by the getters, such as "aac", "cover" and "icon". Its identity is the
 * "k1" value, which serves as key, stream key and the suffix of the drawable names looked up for
 * covers and icons. play() checks network access, releases any active player and loads this
 * stream.
 */
package com.pelrivo.android.hitradion1.library.mediaplayer.data;

import android.content.Context;
import android.util.Log;

import com.pelrivo.android.hitradion1.library.Application;
import com.pelrivo.android.hitradion1.library.AppResources;
import com.pelrivo.android.hitradion1.library.mediaplayer.PlayerConnector;
import com.pelrivo.android.hitradion1.library.mediaplayer.types.MediaType;
import com.pelrivo.android.hitradion1.library.util.NetworkReceiver;
import com.pelrivo.android.library.data.DataObject;
import com.pelrivo.android.library.util.DialogHelper;
import com.pelrivo.android.library.util.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class StreamDataObject extends PlayableDataObject {
    private static final String TAG = StreamDataObject.class.getSimpleName();

    public StreamDataObject(final DataObject dataObject) {
        super(dataObject);
        // Without a non-empty "data" value no fields are copied, and the getters return whatever
        // the wrapped DataObject already held.
        final String dataObjectJsonString = getValue("data");
        if (StringUtils.isNotEmpty(dataObjectJsonString)) {
            try {

                final JSONObject dataObjectJson = new JSONObject(dataObjectJsonString);
                if (dataObjectJson.has("name")) {
                    // The JSON "name" becomes the header name, leaving the "name" value itself
                    // unchanged.
                    putValue("header_name", dataObjectJson.getString("name"));
                }

                if (dataObjectJson.has("kurz")) {
                    putValue("name_short", dataObjectJson.getString("kurz"));
                }
                if (dataObjectJson.has("aac")) {
                    putValue("aac", dataObjectJson.getString("aac"));
                }
                if (dataObjectJson.has("mp3lq")) {
                    putValue("mp3lq", dataObjectJson.getString("mp3lq"));
                }
                if (dataObjectJson.has("mp3hq")) {
                    putValue("mp3hq", dataObjectJson.getString("mp3hq"));
                }
                if (dataObjectJson.has("picplayer")) {
                    putValue("picplayer", dataObjectJson.getString("picplayer"));
                    // The player picture doubles as the icon that getIcon returns.
                    putValue("icon", dataObjectJson.getString("picplayer"));
                }
                if (dataObjectJson.has("piclockscreen")) {
                    putValue("piclockscreen", dataObjectJson.getString("piclockscreen"));
                    // The lock-screen picture doubles as the cover that getCover returns.
                    putValue("cover", dataObjectJson.getString("piclockscreen"));
                }
                if (dataObjectJson.has("picfallback2")) {
                    // The source key "picfallback2" is stored under "picfallback".
                    putValue("picfallback", dataObjectJson.getString("picfallback2"));
                }
                if (dataObjectJson.has("color")) {
                    putValue("color", dataObjectJson.getString("color"));
                }
                if (dataObjectJson.has("share")) {
                    putValue("share", dataObjectJson.getString("share"));
                }
            } catch (JSONException e) {
                // If parsing fails partway, the values copied before the failure stay and the rest
                // are skipped.
                Logger.debug(TAG, "can't convert: " + dataObjectJsonString);
            }
        }
    }

    @Override
    public String getStreamKey() {
        return getValue("k1");
    }

    @Override
    public String getKey() {
        // Key and stream key are the same "k1" value, which isCurrent and notifyStarted rely on.
        return getStreamKey();
    }

    @Override
    public String getHeaderName() {
        return getValue("header_name");
    }

    @Override
    public String getUrl() {
        // The AAC address is the URL handed to the player; the MP3 variants are only available
        // through their own getters.
        final String url = getValue("aac");
        Logger.info(TAG, "aac url: " + url);
        return url;
    }

    public String getMp3HqUrl() {
        final String url = getValue("mp3hq");
        Logger.info(TAG, "MP3 Hq url: " + url);
        return url;
    }

    public String getMp3LqUrl() {
        final String url = getValue("mp3lq");
        Logger.info(TAG, "MP3 Hq url: " + url);
        return url;
    }

    @Override
    public int compareTo(Object o) {
        DataObject dataObject = (DataObject) o;
        if (dataObject.getValue("sort") == null && getValue("sort") == null) {
            // neither has a sort value, so both are treated as equal
            return 0;
        } else if (getValue("sort") == null) {
            // if this value is null then the other data object has higher priority
            return 1;
        } else if (dataObject.getValue("sort") == null) {
            // if value you want to compare is null then this value has higher priority
            return -1;
        }
        // For example, sort "3" against "5" gives -2, so this item comes first; both values must
        // parse as integers or Integer.parseInt throws NumberFormatException.
        return Integer.parseInt(getValue("sort")) - Integer.parseInt(dataObject.getValue("sort"));
    }

    @Override
    public MediaType getType() {
        // Both branches return LIVE, so every stream reports itself as live and not seekable.
        if (StringUtils.equals(getStreamKey(), "live")) {
            return MediaType.LIVE;
        } else {
            return MediaType.LIVE;
        }
    }

    /**
     * Get the fallback cover drawable resource for this stream from the app resources, or the
     * large notification icon if there is none.
     */
    @Override
    public int getCoverResId(Context context) {
        int resId = 0;
        try {
            // Looks up a drawable by name, for example "cover_stream_rock" for the key "rock";
            // getIdentifier returns 0 when no such drawable exists.
            resId = context.getResources().getIdentifier("cover_stream_" + getStreamKey(), "drawable", context.getPackageName());
        } catch (final Exception e) {
            Log.e(TAG, "Error getting fall resource for stream:" + getStreamKey());
        }
        // Both the 0 result and a failed lookup fall back to the large notification icon.
        return resId != 0 ? resId : AppResources.PlayerDrawable.ic_notification_large;
    }

    public int getIconResId(Context context) {
        int resId = 0;
        try {
            // Same lookup as for covers, using the "icon_stream_" prefix.
            resId = context.getResources().getIdentifier("icon_stream_" + getStreamKey(), "drawable", context.getPackageName());
        } catch (final Exception e) {
            Log.e(TAG, "Error getting fall resource for stream:" + getStreamKey());
        }
        return resId != 0 ? resId : AppResources.PlayerDrawable.ic_notification_large;
    }

    @Override
    public boolean play(Context context) {
        // Calling play on the stream that is already current does nothing and returns false, so
        // the running playback is not restarted.
        if (isCurrent() || context == null) {
            return false;
        }
        if (NetworkReceiver.isNetworkAvailable(context)) {
            if (PlayerConnector.getPlayer().isActive()) {
                // An active player is released before the new stream loads, so that only one
                // stream is prepared at a time.
                PlayerConnector.getPlayer().release();
            }
            // The application's current object is set before load, so it already points at this
            // stream while preparation runs.
            Application.getInstance().setCurrentDataObject(this);
            PlayerConnector.getPlayer().load(context, this).prepare();
            return true;
        } else {
            try {
                DialogHelper.showDialog(context, context.getResources().getString(AppResources.StringRes.dialog_title_note), context.getResources().getString(AppResources.StringRes.dialog_message_no_internet_available));
            } catch (final Exception e) {
                Log.w(TAG, "No internet but can not show dialog because context provided is not from activity");
            }
        }
        return false;
    }

    @Override
    public void stop() {
        PlayerConnector.getPlayer().stop();
    }

    public void setPlaying(boolean playing) {
        putValue("playing", String.valueOf(playing));
    }

}
