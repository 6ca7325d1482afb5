package com.pelrivo.android.hitradion1.library;

import android.content.pm.PackageManager;
import android.util.Log;

import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.library.util.AppVersion;

/**
 * The app's android.app.Application: holds the data manager.
 */
public class Application extends android.app.Application {

    private static final String TAG = "Application";

    private static Application instance = null;
    private static DataManager dataManager = null;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        try {
            AppVersion.setVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "no package info", e);
        }
        dataManager = new DataManager(this, getString(R.string.data_config_file));
    }

    public static Application getInstance() {
        return instance;
    }

    public static DataManager getDataManager() {
        return dataManager;
    }

    /** the backend URL for a data type: {para} stands for the query (typ, subtyp, ver) */
    public static String getDataUrlTemplate() {
        return instance.getString(R.string.data_url_template);
    }
}
