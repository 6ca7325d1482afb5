/*
 * Obtains the Firebase messaging token, keeps it in preferences under REGISTRATION_ID, and tells a
 * callback when registration is done. register first checks Play Services without an activity, so
 * no error dialog appears. The token then arrives asynchronously and is stored, and only then is
 * the callback invoked.
 */
package com.pelrivo.android.library.playservices.messaging;

import org.apache.commons.lang3.StringUtils;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.pelrivo.android.library.playservices.PlayServices;
import com.pelrivo.android.library.util.Logger;
import com.pelrivo.android.library.util.Preferences;

public class Registration {

    private static final String TAG = "Registration";

    public static void register(Context context, RegistrationCallback callback) {
        // Passing null as the activity keeps the check silent. If the check fails, nothing is
        // fetched and the callback is never called.
        if (PlayServices.checkAvailability(context, null)) {
            fetchToken(context, callback);
        } else {
            Logger.info(TAG, "No valid Google Play Services APK found.");
        }
    }

    public static String getRegistrationId(Context context) {
        String registrationKey = Preferences.getString(context, "REGISTRATION_ID");
        // A missing or empty stored value is returned as an empty string, never null.
        if (StringUtils.isEmpty(registrationKey)) {
            Logger.info(TAG, "Registration not found.");
            registrationKey = "";
        }
        return registrationKey;
    }

    private static void fetchToken(final Context context, final RegistrationCallback callback) {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                // A failed task only logs a warning, so the callback is not invoked.
                if (!task.isSuccessful()) {
                    Log.w(TAG, "getInstanceId failed", task.getException());
                    return;
                }
                if (task.getResult() != null) {
                    // The token is stored before the callback runs, so onRegistered can read it
                    // with getRegistrationId.
                    storeRegistrationId(context, task.getResult().getToken());
                    notifyCallback(context, callback, task.getResult().getToken());
                } else {
                    Logger.error(TAG, "FCM REGISTRATION TOKEN NULL");
                }
            }
        });
    }

    protected static void notifyCallback(Context context, RegistrationCallback callback,
                                         String registrationId) {

        // A null callback is allowed: the token is still stored and only a warning is logged. The
        // callback receives only the context, not the token.
        if (callback == null) {
            Logger.warn(TAG, "no registrationId sender defined");
        } else {
            callback.onRegistered(context);
        }
    }

    protected static void storeRegistrationId(Context context, String registrationId) {
        // MessageService.onNewToken also writes here, so a refreshed token overwrites the one
        // stored by register.
        Preferences.putString(context, "REGISTRATION_ID", registrationId);
    }

    /**
     * Interface to get information if a registration has been completed
     *
     */
    public interface RegistrationCallback {
        /**
         * method to get an event if a registrationId has completed
         */
        void onRegistered(Context context);
    }

}
