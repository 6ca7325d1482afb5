package com.pelrivo.android.library.util;

/**
 * The app's version name, for the {av} placeholder of the data URLs; the app sets it on start.
 */
public class AppVersion {

    /**
     * Never null: setVersion stores "" for null, so the placeholder can always be replaced.
     */
    private static String version = "";

    public static String getVersion() {
        return version;
    }

    public static void setVersion(String versionName) {
        version = null != versionName ? versionName : "";
    }
}
