package com.pelrivo.android.library.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings: typed access to the default shared preferences of the app.
 */
public class Preferences {

    /**
     * Every accessor goes through the app's default shared preferences, so keys written here are
     * the ones other code reading that file sees.
     */
    private static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean contains(Context context, String key) {
        return getPreferences(context).contains(key);
    }

    /**
     * @return the stored text, or <code>null</code> if none is stored
     */
    public static String getString(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    /**
     * A null value removes the key, so contains() then returns false and getString() returns null.
     */
    public static void putString(Context context, String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // get right after already sees the new value.
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * @return the stored flag, or <code>false</code> if none is stored
     */
    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }
}
