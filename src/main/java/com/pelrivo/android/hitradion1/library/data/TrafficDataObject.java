/*
 * Wraps a generic DataObject that holds a traffic report. The constructor reads a timestamp in
 * seconds from the source's own values (i1), and reads location, message and sort from the JSON in
 * its "data" value. Each is stored under a readable key. Getters return these values: getSort
 * parses its value to an int, and getFormattedTimestamp turns the seconds into a localized date
 * string.
 */
package com.pelrivo.android.hitradion1.library.data;

import org.apache.commons.lang3.StringUtils;

import android.util.Log;

import com.pelrivo.android.library.data.DataObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TrafficDataObject extends DataObject {

    private static final String tag = TrafficDataObject.class.getSimpleName();

    public TrafficDataObject(DataObject o) {
        super(o.getKey(), o.getParent(), o.getChildren(), o.getValues());

        String data = getValue("data");
        // The timestamp lookup comes after this check, so an entry without data also gets no
        // timestamp and later formats as " - ".
        if (!StringUtils.isNotEmpty(data)) {
            return;
        }

        try {
            // Builds JSON from the source object's own value map, not from data, so that the
            // top-level i1 field can be read.
            JSONObject root = new JSONObject(o.getValues());
            if (root.has(Key.i1)) {
                putValue(Key.timestamp, root.getString(Key.i1));
            }

            JSONObject jsonObject = new JSONObject(data);
            if (jsonObject.has(Key.t)) {
                putValue(Key.location, jsonObject.getString(Key.t));
            }
            if (jsonObject.has(Key.d)) {
                putValue(Key.message, jsonObject.getString(Key.d));
            }
            if (jsonObject.has(Key.s)) {
                putValue(Key.sort, jsonObject.getString(Key.s));
            }
        } catch (JSONException e) {
            Log.w(tag, "can't convert: " + data);
        }
    }

    public String getKey1() {
        return getValue("k1");
    }

    public String getMessage() {
        return getValue(Key.message);
    }

    public String getLocation() {
        return getValue(Key.location);
    }

    public int getSort() {
        // Integer.parseInt throws NumberFormatException when sort is missing or not numeric.
        return Integer.parseInt(getValue(Key.sort));
    }

    public String getFormattedTimestamp() {
        String timestampSec = getValue(Key.timestamp);

        if (StringUtils.isEmpty(timestampSec)) {
            Log.i(tag, "Timestamp is empty");
            return " - ";
        }

        Long timestamp;

        try {
            // Appending three zeros turns seconds into the milliseconds that Date expects, without
            // any arithmetic; e.g. "120" becomes 120000.
            timestamp = Long.valueOf(timestampSec + "000");
        } catch (NumberFormatException e) {
            // A timestamp that cannot be parsed falls back to 0, so it formats as the epoch start
            // instead of failing.
            timestamp = 0l;
            Log.w(tag, "gut date with wrong timestamp: " + timestampSec + " => fallback to 0");
        }

        // The pattern gives day, full month name, year and hour:minute, in the device's default
        // locale and time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd. MMMM yyyy - HH:mm", Locale.getDefault());
        return simpleDateFormat.format(new Date(timestamp));
    }

    // Keys for each element in the data-Object

    public static interface Key {
        public static final String i1 = "i1";
        public static final String d = "d";
        public static final String t = "t";
        public static final String s = "s";
        public static final String message = "message";
        public static final String location = "location";
        public static final String timestamp = "timestamp";
        public static final String sort = "sort";
    }
}
