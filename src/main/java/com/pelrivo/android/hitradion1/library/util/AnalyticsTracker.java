/*
 * Keeps one FirebaseAnalytics instance for the whole app and reports screen views to it.
 * getInstance builds the tracker on its first call with whatever Context is passed; contexts
 * passed later are ignored. trackScreen does nothing when the DISABLE_TRACKING preference is set.
 * Otherwise it sets the current screen, but only for an Activity context, and then logs a
 * VIEW_ITEM event with category "screen" and the screen name.
 */
package com.pelrivo.android.hitradion1.library.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelrivo.android.hitradion1.library.activity.MainActivity;
import com.pelrivo.android.library.util.Preferences;

public class AnalyticsTracker {

    private static final String TAG = AnalyticsTracker.class.getSimpleName();
    private static AnalyticsTracker instance;
    private FirebaseAnalytics analytics;

    private AnalyticsTracker(Context ctx){
        analytics = FirebaseAnalytics.getInstance(ctx);
        analytics.setAnalyticsCollectionEnabled(true);
    }

    public static AnalyticsTracker getInstance(Context ctx){
        if(instance==null){
            instance = new AnalyticsTracker(ctx);
        }
        return instance;
    }

    public void trackScreen(Context ctx, String screenName){
        if(!Preferences.getBoolean(ctx,"DISABLE_TRACKING")) {
            Log.i(TAG, "Setting screen name: " + screenName);
            if(analytics!=null) {
                // setCurrentScreen needs an Activity and runs on the UI thread, so non-Activity
                // contexts only produce the logged event below.
                if (ctx instanceof Activity) {
                    ((Activity) ctx).runOnUiThread(() -> setScreenName(ctx, screenName));
                }
            }

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, screenName);
            analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
        }
    }

    private void setScreenName(Context ctx, String screenName){
        analytics.setCurrentScreen((Activity)ctx,screenName, null);
    }
}
