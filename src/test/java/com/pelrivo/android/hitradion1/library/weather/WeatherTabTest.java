/*
 * Drives the weather tab of MainActivity under Robolectric against the local backend held by
 * AppHost. Each test gets a new AppHost in setUp and closes it in tearDown. openWeather starts the
 * activity, switches to the "weather" tab and returns the WeatherFragment added under the tag
 * "weather0". Feeds and radar images load asynchronously, so tests wait with AppHost.until before
 * checking texts, the pager page and the radar frame URLs. Some tests change the backend's feeds
 * or image handling before opening the tab, so those changes are in place when the first requests
 * are made.
 */
package com.pelrivo.android.hitradion1.library.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.pelrivo.android.hitradion1.library.AppHost;
import com.pelrivo.android.hitradion1.library.R;
import com.pelrivo.android.hitradion1.library.activity.MainActivity;
import com.pelrivo.android.hitradion1.library.fragment.WeatherFragment;
import com.pelrivo.android.hitradion1.library.fragment.WeatherMapFragment;
import com.pelrivo.android.library.util.ImageDownloader;
import com.pelrivo.android.library.widget.AsyncImageView;
import com.pelrivo.stubs.backend.Backend;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

/** The weather tab through MainActivity: overview and rain radar from the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTabTest {

    /**
     * New for each test; its backend is where tests set feeds, fail images, add handlers and read
     * the requests made.
     */
    private AppHost host;
    /**
     * Set by openWeather; tests pause, resume or recreate the activity through it.
     */
    private ActivityController<MainActivity> main;
    /**
     * The activity as first started; after main.recreate() the new one is read from main.get()
     * instead.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Must run after setUp, since it starts the activity from the host created there.
     */
    private WeatherFragment openWeather() {
        main = host.startMain();
        activity = main.get();
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTabByTag("weather");
        // Runs the main-thread work queued by the tab switch before the fragment is looked up by
        // its tag.
        AppHost.idle();
        return (WeatherFragment) activity.getSupportFragmentManager().findFragmentByTag("weather0");
    }

    /**
     * Reads the text of a TextView inside the fragment's view; the fragment must already have a
     * view.
     */
    private String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void overviewAndRadarOfTheWeatherTab() {
        WeatherFragment weather = openWeather();
        // A temperature of "12" means the weather feed has been loaded and shown; every check
        // below relies on that data.
        AppHost.until(() -> "12".equals(text(weather, R.id.fragment_weather_overview_temperature)));
        assertEquals("HITRADIO N1", ((TextView) activity.findViewById(R.id.header_text_title)).getText().toString());
        assertEquals("Wetter Augsburg", text(weather, R.id.weather_header_title));
        assertEquals("Radar", text(weather, R.id.fragment_weather_selectorButton));
        assertEquals("15° 7°", text(weather, R.id.fragment_weather_overview_today_max) + " " + text(weather, R.id.fragment_weather_overview_today_min));
        // The day label is computed from today plus two days in the default locale, so the check
        // holds on any date. For example, run on a Monday it expects "Wednesday 17°".
        assertEquals(new DateTime().plusDays(2).dayOfWeek().getAsText() + " 17°", text(weather, R.id.fragment_weather_overview_day2) + " " + text(weather, R.id.fragment_weather_overview_day2_max));
        assertEquals("Südwest 15 km/h", text(weather, R.id.fragment_weather_overview_wind_direction) + " " + text(weather, R.id.fragment_weather_overview_wind_speed));
        ImageView icon = weather.getView().findViewById(R.id.fragment_weather_overview_weather_icon);
        // Compares the resource id the drawable was created from, not the pixels.
        assertEquals(R.drawable.weather_b_1, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // The selector button switches the pager to page 1, the radar, and the header and button
        // texts change with it.
        weather.getView().findViewById(R.id.fragment_weather_selectorButton).performClick();
        AppHost.idle();
        assertEquals(1, ((ViewPager) weather.getView().findViewById(R.id.fragment_weather_pager)).getCurrentItem());
        assertEquals("Regenradar", text(weather, R.id.weather_header_title));
        assertEquals("Übersicht", text(weather, R.id.fragment_weather_selectorButton));
        AsyncImageView radar = weather.getView().findViewById(R.id.fragment_weather_radar_image_view);
        // Waits until the backend has been asked for the second radar frame. Then it waits until
        // the view names the first frame, and until the first child ImageView holds a drawable.
        AppHost.until(() -> host.backend.getRequests().contains("/img/weatherpic.php?id=radar_bavaria_2"));
        AppHost.until(() -> radar.getImageURL().endsWith("id=radar_bavaria_1"));
        AppHost.until(() -> ((ImageView) radar.getChildAt(0)).getDrawable() != null);
        // the frame shows over the whole radar view, the legend below it
        View legend = weather.getView().findViewById(R.id.fragment_weather_radar_legend);
        // The radar view has a height, and the legend starts exactly where the radar view ends.
        assertTrue(radar.getHeight() > 0 && radar.getBottom() == legend.getTop());
        // The frame's ImageView is as tall as the radar view.
        assertEquals(radar.getHeight(), radar.getChildAt(0).getHeight());

        // back to the overview and to the radar again: its frames go on
        weather.getView().findViewById(R.id.fragment_weather_selectorButton).performClick();
        AppHost.idle();
        assertEquals("Wetter Augsburg", text(weather, R.id.weather_header_title));
        weather.getView().findViewById(R.id.fragment_weather_selectorButton).performClick();
        AppHost.idle();
        // The URL shown right after returning to the radar; the wait below passes only once
        // another frame replaces it.
        String shown = radar.getImageURL();
        AppHost.until(() -> !shown.equals(radar.getImageURL()));
    }

    @Test
    public void noWeatherDataYetAndARadarFrameThatFails() throws Exception {
        // The weather feed is set with null values, so the overview has no data to show.
        host.backend.setFeed("weather", null, null);
        // Image requests with the id "missing" fail.
        host.backend.failImage("missing");
        // Two radar frames sorted 1 and 2. The first names the failing image and the second a
        // working one.
        host.backend.setFeed("weather_radar", null, "{\"eof\": 1, \"typ\": \"weather_radar\", \"ver\": \"1\", \"minver\": \"1\", \"data\": ["
                + "{\"i\": \"1\", \"s\": \"1\", \"v\": \"1\", \"k1\": \"missing\", \"k2\": \"REGENRADAR_BAVARIA\"},"
                + "{\"i\": \"2\", \"s\": \"2\", \"v\": \"1\", \"k1\": \"radar\", \"k2\": \"REGENRADAR_BAVARIA\"}]}");
        WeatherFragment weather = openWeather();
        // Waits until the weather feed has been requested with version 0, so the empty temperature
        // is checked after the load rather than before it.
        AppHost.until(() -> host.backend.getRequests().contains("/data?typ=weather&ver=0"));
        AppHost.idle();
        assertEquals("", text(weather, R.id.fragment_weather_overview_temperature));
        assertEquals("Wetter Augsburg", text(weather, R.id.weather_header_title));

        // the failing frame is passed over: the next one is shown, then the failing one is tried again
        AsyncImageView radar = weather.getView().findViewById(R.id.fragment_weather_radar_image_view);
        // The URL is null until the first frame is set, hence the null check.
        AppHost.until(() -> radar.getImageURL() != null && radar.getImageURL().endsWith("id=missing"));
        AppHost.until(() -> radar.getImageURL().endsWith("id=radar") && ((ImageView) radar.getChildAt(0)).getDrawable() != null);
        AppHost.until(() -> radar.getImageURL().endsWith("id=missing"));

        // the weather data comes when the app is back in front
        host.backend.setFeed("weather", null, new String(Files.readAllBytes(Paths.get("stubs/backend/data/weather.json")), StandardCharsets.UTF_8));
        main.pause().resume();
        AppHost.until(() -> "12".equals(text(weather, R.id.fragment_weather_overview_temperature)));
    }

    @Test
    public void radarPausedWhileAFrameLoadsGoesOnWhenResumed() throws Exception {
        // the radar pictures come only when the test lets them
        CountDownLatch held = new CountDownLatch(1);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // Every radar image request blocks on the latch on the backend's thread, then gets the
        // same 8x8 PNG. An interrupt while waiting is rethrown as an IOException.
        host.backend.addHandler("/img/weatherpic.php", exchange -> {
            try {
                held.await();
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
            Backend.respond(exchange, 200, "image/png", png.toByteArray());
        });
        WeatherFragment weather = openWeather();
        AsyncImageView radar = weather.getView().findViewById(R.id.fragment_weather_radar_image_view);
        // A non-null URL means loading of the first frame has started; that frame stays held until
        // the latch opens.
        AppHost.until(() -> radar.getImageURL() != null);
        String loading = radar.getImageURL();

        // the frame comes while the app is in the background
        main.pause();
        // Released only after the pause, so the held frame arrives while the activity is in the
        // background.
        held.countDown();
        // The downloaded frame is written to its file even while paused.
        AppHost.until(() -> ImageDownloader.getFile(activity, loading).exists());
        main.resume();
        // After resume the animation moves on to a URL other than the frame that loaded in the
        // background.
        AppHost.until(() -> !loading.equals(radar.getImageURL()));
    }

    @Test
    public void overviewShownAgainWhenTheScreenIsRecreated() {
        WeatherFragment weather = openWeather();
        AppHost.until(() -> "12".equals(text(weather, R.id.fragment_weather_overview_temperature)));
        main.recreate();
        TabHost tabs = main.get().findViewById(android.R.id.tabhost);
        // The recreated activity adds its tabs later, so switching tabs must wait until more than
        // one tab exists.
        AppHost.until(() -> tabs.getTabWidget().getTabCount() > 1);
        tabs.setCurrentTabByTag("weather");
        AppHost.idle();
        WeatherFragment recreated = (WeatherFragment) main.get().getSupportFragmentManager().findFragmentByTag("weather0");
        // No wait here: the recreated fragment must show the temperature as soon as the tab is
        // shown.
        assertEquals("12", text(recreated, R.id.fragment_weather_overview_temperature));
    }

    @Test
    public void cityTappedOnTheMapTurnsThePage() {
        WeatherFragment weather = openWeather();
        WeatherMapFragment map = new WeatherMapFragment();
        // The map is added without a container, and commitNow creates its view at once, so the
        // city view can be clicked right away.
        weather.getChildFragmentManager().beginTransaction().add(map, "map").commitNow();
        map.getView().findViewById(R.id.weather_map_layout_memmingen).performClick();
        AppHost.idle();
        // Tapping a city on the map turns the weather pager to page 1.
        assertEquals(1, ((ViewPager) weather.getView().findViewById(R.id.fragment_weather_pager)).getCurrentItem());
    }
}
