/*
 * Wraps a generic DataObject and lifts three fields out of the JSON text stored under its "data"
 * value into plain values. Callers can then read a link URL, an image URL and a browser flag
 * without parsing JSON. Parsing happens once, in the constructor, and the getters only read the
 * stored values.
 */
package com.pelrivo.android.hitradion1.library.data;

import org.apache.commons.lang3.StringUtils;

import android.util.Log;

import com.pelrivo.android.library.data.DataObject;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionDataObject extends DataObject {

    private static final String tag = ActionDataObject.class.getSimpleName();

    public ActionDataObject(DataObject o) {
        super(o.getKey(), o.getParent(), o.getChildren(), o.getValues());

        String data = getValue("data");
        // If data is null or empty, parsing is skipped and only the values copied from the source
        // object remain.
        if (!StringUtils.isNotEmpty(data)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(data);
            if (jsonObject.has(Key.extern)) {
                putValue(Key.extern, jsonObject.getString(Key.extern));
            }
            if (jsonObject.has(Key.url)) {
                putValue(Key.url, jsonObject.getString(Key.url));
            }
            if (jsonObject.has(Key.pic)) {
                putValue(Key.pic, jsonObject.getString(Key.pic));
            }
        } catch (JSONException e) {
            // Malformed JSON is logged and otherwise ignored, so any fields stored before the
            // failure stay set.
            Log.w(tag, "can't convert: " + data);
        }
    }

    public String getLinkUrl() {
        return getValue(Key.url);
    }

    public String getImageUrl() {
        return getValue(Key.pic);
    }

    public Boolean opensInBrowser() {
        String e = getValue(Key.extern);
        // The value counts as false only when it is missing or is the text "0"; e.g. "1" or an
        // empty string both give true.
        return e != null && !e.equalsIgnoreCase("0");
    }

    // Key for each element in the data-Object

    public static interface Key {
        public static final String extern = "extern";
        public static final String url = "url";
        public static final String pic = "pic";
    }

    @Override
    public String toString() {
        return getLinkUrl() + ": " + getImageUrl();
    }
}
