/*
 * Wraps a generic DataObject that holds a temperature forecast. At construction it moves the short
 * JSON fields in its "data" value into readable keys: min, max, wind, ns and icon. The getters
 * return these values and also derive a normalized form of k2. One getter turns the icon value
 * into an Android drawable resource id, looked up by name at runtime.
 */
package com.pelrivo.android.hitradion1.library.data;

import org.apache.commons.lang3.StringUtils;

import android.content.Context;
import android.util.Log;

import com.pelrivo.android.library.data.DataObject;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherTemperatureDataObject extends DataObject {

    private static final String tag = WeatherTemperatureDataObject.class.getSimpleName();

    public WeatherTemperatureDataObject(DataObject o) {
        super(o.getKey(), o.getParent(), o.getChildren(), o.getValues());

        String data = getValue("data");
        if (!StringUtils.isNotEmpty(data)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(data);
            if (jsonObject.has(JsonKey.mi)) {
                putValue(Key.temperature_min, jsonObject.getString(JsonKey.mi));
            }
            if (jsonObject.has(JsonKey.ma)) {
                putValue(Key.temperature_max, jsonObject.getString(JsonKey.ma));
            }
            if (jsonObject.has(JsonKey.wi)) {
                putValue(Key.wind_speed, jsonObject.getString(JsonKey.wi));
            }
            if (jsonObject.has(JsonKey.ns)) {
                putValue(Key.brollability, jsonObject.getString(JsonKey.ns));
            }
            if (jsonObject.has(JsonKey.ic)) {
                putValue(Key.weather_icon, jsonObject.getString(JsonKey.ic));
            }
        } catch (JSONException e) {
            Log.w(tag, "can't convert: " + data);
        }
    }

    public String getKey1() {
        return getValue("k1");
    }

    public String getKey2() {
        return getValue("k2");
    }

    public String getNormalizedKey2() {
        // Uppercases k2 in the default locale, then replaces each parenthesis and each space with
        // an underscore; e.g. "Augsburg (Land)" becomes "AUGSBURG__LAND_". It throws
        // NullPointerException when k2 is absent.
        return getKey2().toUpperCase().replace("(", "_").replace(")", "_").replace(" ", "_");
    }

    public String getTemperatureMin() {
        return getValue(Key.temperature_min);
    }

    public String getTemperatureMax() {
        return getValue(Key.temperature_max);
    }

    public String getWindSpeed() {
        return getValue(Key.wind_speed);
    }

    public String getBrollability() {
        return getValue(Key.brollability);
    }

    public int getIconResId(Context context) {
        // The resource name is wetter_140_ followed by the stored icon code; e.g. code 3 gives
        // wetter_140_3.
        String resourceName = "wetter_140_" + getValue(Key.weather_icon);
        // getIdentifier returns 0 when no drawable has that name. This includes the case where the
        // icon value is missing and the name ends in null.
        return context.getResources().getIdentifier(resourceName, "drawable", context.getPackageName());
    }

    // Key for each element in the data-Object

    public static interface Key {
        public static final String temperature_min = "temperature_min";
        public static final String temperature_max = "temperature_max";
        public static final String wind_speed = "wind_speed";
        public static final String brollability = "brollability";
        public static final String weather_icon = "weather_icon";
    }

    // Keys in the JSON data

    public static interface JsonKey {
        public static final String mi = "mi";
        public static final String ma = "ma";
        public static final String wi = "wi";
        public static final String ns = "ns";
        public static final String ic = "ic";
    }

    @Override
    public String toString() {
        return getKey1() + "/" + getKey2() + ": " + getTemperatureMin() + "/" + getTemperatureMax() + ", " + getWindSpeed() + ", " + getBrollability();
    }
}
