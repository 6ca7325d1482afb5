/*
 * Checks that opening tabs in the main activity reports screens to FirebaseAnalytics, and that
 * nothing is reported while tracking is off. The test records how many events and screens were
 * logged before it starts and compares only what was added after that point. open switches the
 * TabHost by tag and idles the main looper. viewedSince keeps the VIEW_ITEM events whose
 * ITEM_CATEGORY is "screen" and returns their ITEM_NAMEs in the order they were logged.
 */
package com.pelrivo.android.hitradion1.library.fcm;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.util.Pair;
import android.widget.TabHost;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelrivo.android.hitradion1.library.AppHost;
import com.pelrivo.android.hitradion1.library.AppResources;
import com.pelrivo.android.hitradion1.library.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenTrackingTest {

    private AppHost host;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void eachTabOpenedIsReportedUntilTrackingIsDisabled() {
        main = host.startMain();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(host.app);
        // These baselines exclude whatever the activity logged while starting up, so the asserts
        // see only the tabs opened here.
        int before = analytics.getLoggedEvents().size();
        int screensBefore = analytics.getScreens().size();
        open("traffic");
        open("weather");
        assertEquals(Arrays.asList("traffic", "weather"), viewedSince(analytics, before));
        assertEquals(Arrays.asList("traffic", "weather"), analytics.getScreens().subList(screensBefore, analytics.getScreens().size()));

        // the user closes the tracking opt-in: nothing is reported any more
        main.get().findViewById(AppResources.Id.close_custom_view_tracking).performClick();
        // "streaker" is opened after the tracking opt-in view was closed, so it must be absent
        // from the list below.
        open("streaker");
        PushRegistrationTest.clickSetting(main.get(), "DISABLE_TRACKING"); // opens the settings tab, then allows tracking again
        open("imprint");
        // The settings tab is opened while tracking is still off, so it is not reported; "imprint"
        // is opened after tracking is allowed again and is reported.
        assertEquals(Arrays.asList("traffic", "weather", "imprint"), viewedSince(analytics, before));
    }

    /**
     * Idling after the switch lets the tab change, and the screen report it triggers, run before
     * the caller reads the analytics.
     */
    private void open(String tab) {
        ((TabHost) main.get().findViewById(android.R.id.tabhost)).setCurrentTabByTag(tab);
        AppHost.idle();
    }

    private static List<String> viewedSince(FirebaseAnalytics analytics, int from) {
        List<String> names = new ArrayList<String>();
        // Only the events logged from index from onward are scanned; from must not exceed the
        // current event count.
        for (Pair<String, Bundle> event : analytics.getLoggedEvents().subList(from, analytics.getLoggedEvents().size())) {
            if (FirebaseAnalytics.Event.VIEW_ITEM.equals(event.first) && "screen".equals(event.second.getString(FirebaseAnalytics.Param.ITEM_CATEGORY))) {
                names.add(event.second.getString(FirebaseAnalytics.Param.ITEM_NAME));
            }
        }
        return names;
    }
}
