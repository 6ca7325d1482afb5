package com.pelrivo.android.library.playservices;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.pelrivo.android.library.util.Logger;

/**
 * Provides information if Google Play Services runs on the device and it is up
 * to date.
 * 
 */
public class PlayServices {

    private static final String TAG = "PlayServices";

    /**
     * Checks if a valid version of play services are available on the device
     * <p/>
     * It is either run as a background service (i.e. passing null as the {@link android.app.Activity} to the method)
     * or as response in main activity (passing the current running {@link android.app.Activity}) to propagate displays
     * of Dialog to inform user about missing updates
     *
     * @return true if safe to talk to Google Play, false otherwise.
     */
    public static boolean checkAvailability(Context context, Activity activity) {
        // The result code decides between success, a recoverable error and an unsupported device.
        int googlePlayServicesCheck = GooglePlayServicesUtil
            .isGooglePlayServicesAvailable(context);
        boolean success = false;
        switch (googlePlayServicesCheck) {
            case ConnectionResult.SUCCESS:
                success = true;
                break;
            default:
                success = false;
                // A recoverable error shows the standard dialog only when an activity is given.
                // With a null activity, as from background callers, it is only logged.
                if (GooglePlayServicesUtil.isUserRecoverableError(googlePlayServicesCheck)) {
                    Logger.info(TAG, "got user recoverable error. show standard error message: "
                        + (activity != null));
                    if (activity != null) {
                        Dialog dialogInvalidApk = GooglePlayServicesUtil
                            .getErrorDialog(googlePlayServicesCheck, activity, 9000);
                        dialogInvalidApk.show();
                    }
                } else {
                    Logger.info(TAG, "This device is not supported.");
                }
        }
        // This is false for every non-SUCCESS code, even when a dialog was shown. Callers must
        // check again after the user resolves it.
        return success;
    }

}
