/*
 * Covers PromoActivity, the launcher. Each test builds it fresh, lets main-looper time pass with
 * idleFor, and checks which activity it starts next through host.nextStartedActivity. Tests that
 * expect a promo first wait for the config feed to sync into the DataManager. Without that sync
 * the promo close button stays hidden and the activity waits longer before opening main.
 */
package com.pelrivo.android.hitradion1.library.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.pelrivo.android.hitradion1.library.AppHost;
import com.pelrivo.android.hitradion1.library.Application;
import com.pelrivo.android.hitradion1.library.R;
import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.library.widget.AsyncImageView;
import com.pelrivo.stubs.backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The launcher: the promo from the backend's config, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PromoActivityTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** the config as an earlier start synced it */
    private void syncConfig() {
        // A one-element array lets the listener lambda set a flag that the wait condition can
        // read.
        final boolean[] synced = {false};
        // The listener fires once the "config" data is delivered; syncConfig returns only after
        // that.
        Application.getDataManager().registerListener((DataManager.DataListener) (key, result) -> synced[0] = true, "config", true);
        AppHost.until(() -> synced[0]);
    }

    @Test
    public void promoFromConfigIsShownForItsTimeThenMainOpens() {
        syncConfig();
        PromoActivity promo = Robolectric.buildActivity(PromoActivity.class).setup().get();
        assertEquals(Backend.BASE_URL + "/img/promo.png", ((AsyncImageView) promo.findViewById(R.id.activity_promo_image)).getImageURL());
        assertEquals(View.VISIBLE, promo.findViewById(R.id.activity_promo_close).getVisibility());

        // 1900 ms is not enough, but 200 ms more (2100 in all) is. So main opens after about two
        // seconds when a promo is configured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(host.nextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MainActivity.class.getName(), host.nextStartedActivity().getComponent().getClassName());
        assertTrue(promo.isFinishing());
    }

    @Test
    public void withoutPromoMainOpensAfterThreeSeconds() {
        PromoActivity promo = Robolectric.buildActivity(PromoActivity.class).setup().get();
        assertEquals(View.GONE, promo.findViewById(R.id.activity_promo_close).getVisibility());
        // Without a synced config there is no promo, and main opens after 2900 ms have passed but
        // before 3100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(host.nextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MainActivity.class.getName(), host.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void closeOpensMainAtOnceAndATapOpensThePromoUrl() {
        syncConfig();
        PromoActivity promo = Robolectric.buildActivity(PromoActivity.class).setup().get();
        // The close button starts main at once, without waiting for the timer.
        promo.findViewById(R.id.activity_promo_close).performClick();
        assertEquals(MainActivity.class.getName(), host.nextStartedActivity().getComponent().getClassName());

        promo = Robolectric.buildActivity(PromoActivity.class).setup().get();
        // A tap opens the promo URL in a browser intent and finishes the promo activity.
        promo.findViewById(R.id.activity_promo_image).performClick();
        Intent browser = host.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Backend.BASE_URL + "/web/promo.html", browser.getDataString());
        assertTrue(promo.isFinishing());
        // Five seconds later no main screen has been started, so the tap also stopped the pending
        // timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(host.nextStartedActivity());
    }

    @Test
    public void anExternalPromoKeepsThePromoOpenBehindTheBrowser() {
        // Version "2" of the config sets a promo URL and sets PromoExtern to "1".
        host.backend.setFeed("config", "", "{\"eof\":1,\"typ\":\"config\",\"ver\":\"2\",\"minver\":\"1\",\"data\":["
                + "{\"i\":\"4\",\"s\":\"4\",\"v\":\"2\",\"k1\":\"PromoUrl\",\"k2\":\"https://www.hitradio-n1.de\"},"
                + "{\"i\":\"5\",\"s\":\"5\",\"v\":\"2\",\"k1\":\"PromoExtern\",\"k2\":\"1\"}]}");
        syncConfig();
        PromoActivity promo = Robolectric.buildActivity(PromoActivity.class).setup().get();
        promo.findViewById(R.id.activity_promo_image).performClick();
        assertEquals("https://www.hitradio-n1.de", host.nextStartedActivity().getDataString());
        // With PromoExtern set, the tap opens the URL but leaves the promo activity running.
        assertFalse(promo.isFinishing());
    }
}
