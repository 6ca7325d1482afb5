/*
 * Wraps a generic DataObject that carries a weather forecast. From the JSON in its "data" value it
 * copies the current temperature, icon and wind into readable keys, plus min, max and icon values
 * for each Day. The per-day entries are stored under the JSON name itself, built as a prefix plus
 * the day's ordinal. The constructor and the getMinFor, getMaxFor and getIconFor getters must
 * therefore build their keys the same way.
 */
package com.pelrivo.android.hitradion1.library.data;

import org.apache.commons.lang3.StringUtils;

import android.util.Log;

import com.pelrivo.android.library.data.DataObject;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherDataObject extends DataObject {

    private static final String tag = WeatherDataObject.class.getSimpleName();

    public WeatherDataObject(DataObject o) {
        super(o.getKey(), o.getParent(), o.getChildren(), o.getValues());

        String data = getValue("data");
        if (!StringUtils.isNotEmpty(data)) {
            // without weather data
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(data);
            if (jsonObject.has(JsonKey.temp)) {
                putValue(Key.temperature, jsonObject.getString(JsonKey.temp));
            }
            // icon is both the JSON name and the stored key, so this value is copied under the
            // same name.
            if (jsonObject.has(Key.icon)) {
                putValue(Key.icon, jsonObject.getString(Key.icon));
            }
            // The ordinals 0, 1 and 2 of TODAY, TOMORROW and DAY_AFTER_TOMORROW give keys such as
            // min0, max1 and icon2.
            for (Day day : Day.values()) {
                // Reordering or inserting Day constants changes the ordinals, and with them which
                // JSON keys are read.
                String jsonMinKey = Key.min + day.ordinal();
                if (jsonObject.has(jsonMinKey)) {
                    putValue(jsonMinKey, jsonObject.getString(jsonMinKey));
                }
                String jsonMaxKey = Key.max + day.ordinal();
                if (jsonObject.has(jsonMaxKey)) {
                    putValue(jsonMaxKey, jsonObject.getString(jsonMaxKey));
                }
                String jsonIconKey = Key.icon + day.ordinal();
                if (jsonObject.has(jsonIconKey)) {
                    putValue(jsonIconKey, jsonObject.getString(jsonIconKey));
                }
            }
            if (jsonObject.has(JsonKey.wdir)) {
                putValue(Key.wind_direction, jsonObject.getString(JsonKey.wdir));
            }
            if (jsonObject.has(JsonKey.wspeed)) {
                putValue(Key.wind_speed, jsonObject.getString(JsonKey.wspeed));
            }
        } catch (JSONException e) {
            Log.w(tag, "can't convert: " + data);
        }
    }

    public String getKey1() {
        return getValue("k1");
    }

    public String getTemperature() {
        return getValue(Key.temperature);
    }

    public String getIcon() {
        return getValue(Key.icon);
    }

    /**
     * Uses the same prefix-plus-ordinal key as the constructor; e.g. getMinFor(Day.TOMORROW) reads
     * min1.
     */
    public String getMinFor(Day day) {
        return getValue(Key.min + day.ordinal());
    }

    public String getMaxFor(Day day) {
        return getValue(Key.max + day.ordinal());
    }

    /**
     * Per-day icon keys carry a digit suffix, so they never collide with the plain icon key that
     * holds the current icon.
     */
    public String getIconFor(Day day) {
        return getValue(Key.icon + day.ordinal());
    }

    public String getWindDirection() {
        return getValue(Key.wind_direction);
    }

    public String getWindSpeed() {
        return getValue(Key.wind_speed);
    }

    // Key for each element in the data-Object

    public static interface Key {
        public static final String wind_speed = "wind_speed";
        public static final String wind_direction = "wind_direction";
        public static final String temperature = "temperature";
        public static final String icon = "icon";
        public static final String max = "max";
        public static final String min = "min";
    }

    // Keys in the JSON data

    public static interface JsonKey {
        public static final String temp = "temp";
        public static final String wdir = "wdir";
        public static final String wspeed = "wspeed";
    }

    /**
     * Order matters here, because each constant's ordinal is the digit suffix in the JSON keys.
     */
    public enum Day {
        TODAY, TOMORROW, DAY_AFTER_TOMORROW
    }

    @Override
    public String toString() {
        return getKey1() + ": " + getTemperature();
    }
}
