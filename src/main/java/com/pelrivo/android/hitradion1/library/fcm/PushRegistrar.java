/*
 * Reports this device's push token to a backend URL taken from configuration, as a form POST with
 * pushkey, devkey, optional avc, reg_main and debug fields. register sends right away with an
 * explicit reg_main flag. setPushEnabled(true) first fetches a token through Registration with a
 * new PushRegistrar as callback, and onRegistered then sends with reg_main taken from the
 * PUSH_ENABLED preference. All sends run on AsyncTask threads because sendRegistration does
 * blocking HTTP.
 */
package com.pelrivo.android.hitradion1.library.fcm;

import org.apache.commons.lang3.StringUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.pelrivo.android.hitradion1.library.Application;
import com.pelrivo.android.library.playservices.messaging.Registration;
import com.pelrivo.android.library.data.ConfigDataObject;
import com.pelrivo.android.library.util.ConfigUtils;
import com.pelrivo.android.library.util.Preferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class PushRegistrar implements Registration.RegistrationCallback {
    private static final String TAG = "PushRegistrar";

    /**
     * Returns at once; the HTTP send happens on a background thread and its outcome is only
     * logged.
     */
    public static void register(final Context context, final boolean regMain) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                sendRegistration(context, regMain);
                return null;
            }
        }.execute(null, null, null);
    }

    /**
     * with push on, fetch the token (its callback sends the registration); with push off, unregister at the backend
     */
    public static void setPushEnabled(Context context, boolean enabled) {
        if (enabled) {
            Registration.register(context, new PushRegistrar());
        } else {
            register(context, false);
        }
    }

    /**
     * Blocks on network I/O, so it is only called from the AsyncTasks in this class.
     */
    private static void sendRegistration(Context context, boolean regMain) {
        String url = ConfigUtils.getConfigValue(Application.getDataManager().getData(
                "config",
                "config_pushurl",
                null,
                ConfigDataObject.class), "k2", null);
        // With no URL configured nothing is sent and only a warning is logged; the URL comes from
        // the config object "config_pushurl" under key "k2".
        if (StringUtils.isEmpty(url)) {
            Log.w(TAG, "no push url defined. can't send registration id to backend");
        } else {
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);

            // "0" marks an unknown version, so avc is left out of the form when the package lookup
            // fails.
            String versionCode = "0";
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionCode = String.valueOf(pInfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            try {
                boolean isDebug = isPushDebug(context);

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                // pushkey
                params.add(new BasicNameValuePair("pushkey", Registration.getRegistrationId(context)));
                // devkey
                params.add(new BasicNameValuePair("devkey", getOrCreateUniqueId(context)));
                // app-version
                if (!StringUtils.equals("0", versionCode)) {
                    params.add(new BasicNameValuePair("avc", versionCode));
                }
                // reg_main
                params.add(new BasicNameValuePair("reg_main", regMain ? "1" : "0"));
                // debug
                params.add(new BasicNameValuePair("debug", isDebug ? "1" : "0"));

                httppost.setEntity(new UrlEncodedFormEntity(params));
                // The status code is only logged; a failed response is neither retried nor
                // reported to the caller.
                HttpResponse response = httpclient.execute(httppost);
                Log.d(TAG, "send registration id(pushkey=" + Registration.getRegistrationId(context) + ") with status response: " + response.getStatusLine().getStatusCode());
            } catch (ClientProtocolException e) {
                Log.e(TAG, "got client protocal exception while trying to send registration id to: " + url);
            } catch (IOException e) {
                Log.e(TAG, "got io exception while trying to send regisrtation id to: " + url + " error: " + e.getMessage());
            }
            // Runs after a successful send and after the two caught exceptions alike.
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * try to get an unique id from settings, if not exist create one and save it to settings.
     */
    private static String getOrCreateUniqueId(final Context context) {
        // The id is generated once and then reused from preferences, so every registration from
        // this install carries the same devkey.
        String uniqueId = Preferences.getString(context, "UNIQUE_ID");
        if (StringUtils.isEmpty(uniqueId)) {
            uniqueId = UUID.randomUUID().toString();
            Preferences.putString(context, "UNIQUE_ID", uniqueId);
        }
        return uniqueId;
    }

    /**
     * Reads the boolean manifest meta-data "push.debug"; if the key is absent or the package
     * lookup fails, the result is false, sent as debug=0.
     */
    private static boolean isPushDebug(Context context) {
        try {
            ApplicationInfo appinfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle b = appinfo.metaData;
            if (b.containsKey("push.debug")) {
                return b.getBoolean("push.debug", false);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onRegistered(final Context context) {
        // Runs once Registration has a token, after setPushEnabled(true); the send goes to a
        // background thread because it does network I/O.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // reg_main is 1 unless PUSH_ENABLED has been stored as false.
                sendRegistration(context, Preferences.getBoolean(context, "PUSH_ENABLED", true));
                return null;
            }
        }.execute(null, null, null);
    }

}
