package com.pelrivo.android.hitradion1.library;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import com.pelrivo.android.hitradion1.library.activity.MainActivity;
import com.pelrivo.android.hitradion1.library.mediaplayer.PlayerConnector;
import com.pelrivo.media.library.service.ExoPlayerService;
import com.pelrivo.stubs.backend.Backend;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The host's part in the app's tests (what the device does): the backend stand-in, the bound playback service,
 * the started activity, and time passing on the main looper.
 */
public class AppHost implements AutoCloseable {

    public final Backend backend;
    public final Application app;
    public ExoPlayerService service;

    public AppHost() throws Exception {
        backend = Backend.start();
        app = Application.getInstance();
        // a process of its own per test: no binding carried over from an earlier one
        PlayerConnector.bindRequested = false;
        PlayerConnector.connected = false;
        service = Robolectric.setupService(ExoPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExoPlayerService.class), service.onBind(null));
    }

    public ActivityController<MainActivity> startMain() {
        return startMain(new Intent(app, MainActivity.class));
    }

    public ActivityController<MainActivity> startMain(Intent intent) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        until(() -> PlayerConnector.connected && ((TabHost) main.get().findViewById(android.R.id.tabhost)).getTabWidget().getTabCount() > 1);
        return main;
    }

    /** lets the main looper run (and time pass) until the condition holds; fails after 10 s */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Override
    public void close() {
        PlayerConnector.getPlayer().stop();
        backend.stop();
    }
}
