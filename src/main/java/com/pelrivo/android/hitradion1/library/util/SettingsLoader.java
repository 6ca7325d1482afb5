/*
 * Reads a properties file from the app's assets and maps setting keys to boolean show flags. Each
 * comma-separated name in "versions" has settings 1 through 4, read as
 * version.<name>.setting.<n>.key and .show. A missing key maps to "", a missing show flag to
 * false, and a key repeated across versions keeps its last value. A null file gives an empty map;
 * on any error the message is logged and the entries read so far are returned.
 */
package com.pelrivo.android.hitradion1.library.util;

import android.content.Context;

import com.pelrivo.android.library.util.Logger;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

public class SettingsLoader {

    private static final String TAG = SettingsLoader.class.getSimpleName();

    public static HashMap<String, Boolean> loadVersionSettings(Context context, String file){

        HashMap<String, Boolean> settings = new HashMap<String, Boolean>();

        if(file != null){
            String key;
            String value;

            try {
                Properties properties = new Properties();
                try (InputStream inputStream = context.getAssets().open(file)) {
                    properties.load(inputStream);
                }
                String versions = properties.getProperty("versions", "");

                // An absent or empty "versions" still yields one empty name, so the lookups find
                // nothing and put "" mapped to false.
                for(String version : versions.split(",")) {
                    int index = 1;
                    // The loop runs with index 1, 2, 3 and 4, stopping before 5.
                    do {
                        key = "version." + version + ".setting." + index + ".key";
                        value = properties.getProperty(key, "");
                        key = "version." + version + ".setting." + index + ".show";
                        settings.put(value, Boolean.parseBoolean(properties.getProperty(key, "")));
                    } while (++index < 5);
                }
            } catch (Exception e) {
                Logger.error(TAG, e.getMessage());
            }
        }
        return settings;
    }

}
