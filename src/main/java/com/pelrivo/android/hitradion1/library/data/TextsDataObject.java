/*
 * Wraps a generic DataObject that holds a text entry and turns the short JSON fields inside its
 * "data" value into title and description values for the two getters. Parsing runs once, in the
 * constructor, and malformed JSON is only logged.
 */
package com.pelrivo.android.hitradion1.library.data;

import org.apache.commons.lang3.StringUtils;

import android.util.Log;

import com.pelrivo.android.library.data.DataObject;

import org.json.JSONException;
import org.json.JSONObject;

public class TextsDataObject extends DataObject {

    private static final String tag = TextsDataObject.class.getSimpleName();

    public TextsDataObject(DataObject o) {
        super(o.getKey(), o.getParent(), o.getChildren(), o.getValues());

        String data = getValue("data");
        if (!StringUtils.isNotEmpty(data)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(data);
            if (jsonObject.has(Key.t)) {
                // t is stored as the title and s as the description; e.g. data
                // {"t":"News","s":"Today"} gives title News and description Today.
                putValue(Key.title, jsonObject.getString(Key.t));
            }
            if (jsonObject.has(Key.s)) {
                putValue(Key.description, jsonObject.getString(Key.s));
            }
        } catch (JSONException e) {
            Log.w(tag, "can't convert: " + data);
        }
    }

    public String getTitle() {
        return getValue(Key.title);
    }

    public String getDescription() {
        return getValue(Key.description);
    }

    // Key for each element in the data-Object

    public static interface Key {
        public static final String t = "t";
        public static final String s = "s";
        public static final String title = "title";
        public static final String description = "description";
    }

    @Override
    public String toString() {
        return getTitle() + ": " + getDescription();
    }
}
