// Stand-in for Firebase's FirebaseAnalytics, because Firebase is not served here.
// No analytics backend is reachable: it keeps the events and screens it is given (while collection is enabled)
// so that a test can read them (getLoggedEvents, getScreens: members of this stand-in only).
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private final List<Pair<String, Bundle>> events = Collections.synchronizedList(new ArrayList<Pair<String, Bundle>>());
    private final List<String> screens = Collections.synchronizedList(new ArrayList<String>());
    private volatile boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        // Names and parameters go unchecked, whereas Firebase drops events with invalid or
        // reserved names.
        if (collectionEnabled) {
            events.add(new Pair<>(name, params));
        }
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        if (collectionEnabled) {
            screens.add(screenName);
        }
    }

    /** Stand-in member: the events logged so far (name, parameters). */
    public List<Pair<String, Bundle>> getLoggedEvents() {
        return new ArrayList<>(events);
    }

    /** Stand-in member: the screen names set so far. */
    public List<String> getScreens() {
        return new ArrayList<>(screens);
    }

    public static class Event {
        public static final String VIEW_ITEM = "view_item";
    }

    public static class Param {
        public static final String ITEM_CATEGORY = "item_category";
        public static final String ITEM_NAME = "item_name";
    }
}
