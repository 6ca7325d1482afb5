package com.pelrivo.android.hitradion1.library;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TabHost;

import com.pelrivo.android.hitradion1.library.activity.MainActivity;
import com.pelrivo.android.hitradion1.library.data.TabConfigDataObject;
import com.pelrivo.android.hitradion1.library.mediaplayer.PlayerConnector;
import com.pelrivo.android.library.util.ImageDownloader;
import com.pelrivo.media.library.service.ExoPlayerService;
import com.pelrivo.stubs.backend.Backend;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.arch.lifecycle.Lifecycle;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part in the app's tests (what the device does): the backend stand-in, the bound playback service,
 * the started activity, and time passing on the main looper.
 */
public class AppHost implements AutoCloseable {

    public final Backend backend;
    public final Application app;
    public ExoPlayerService service;
    private final List<ActivityController<MainActivity>> started = new ArrayList<ActivityController<MainActivity>>();

    public AppHost() throws Exception {
        backend = Backend.start();
        app = Application.getInstance();
        // a process of its own per test: no binding carried over from an earlier one
        PlayerConnector.bindRequested = false;
        PlayerConnector.connected = false;
        service = Robolectric.setupService(ExoPlayerService.class);
        // Binding to ExoPlayerService in the app yields this service's binder, so the test and the
        // app share one service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExoPlayerService.class), service.onBind(null));
    }

    public ActivityController<MainActivity> startMain() {
        return startMain(new Intent(app, MainActivity.class));
    }

    /** starts the main screen and waits until the service is bound and the tabs (with their icons) are built */
    public ActivityController<MainActivity> startMain(Intent intent) {
        ActivityController<MainActivity> main = launch(intent);
        // Waits for more than one tab and for every tab icon to be on disk.
        until(() -> PlayerConnector.connected && ((TabHost) main.get().findViewById(android.R.id.tabhost)).getTabWidget().getTabCount() > 1
                && iconsLoaded());
        // the tabs are built again with the downloaded icons
        for (int i = 0; i < 5; i++) {
            // until(() -> true) only idles the looper. Five rounds with 50 ms real pauses give the
            // rebuild with the icons time to finish.
            until(() -> true);
            sleep(50);
        }
        return main;
    }

    public ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Recorded so that close() ends every activity it started.
        started.add(main);
        return main;
    }

    private boolean iconsLoaded() {
        for (TabConfigDataObject tab : Application.getDataManager().getData("tabconfig", TabConfigDataObject.class)) {
            // A tab with icons counts as loaded only when both its selected and unselected files
            // exist.
            if (tab.hasTabIcons() && !(ImageDownloader.getFile(app, tab.getTabIconSelected()).exists()
                    && ImageDownloader.getFile(app, tab.getTabIconUnselected()).exists())) {
                return false;
            }
        }
        return true;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** lets the main looper run (and time pass) until the condition holds; fails after 10 s */
    public static void until(BooleanSupplier condition) {
        // The 10 s limit is in real time, not looper time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Each round advances the looper clock by 100 ms so delayed messages run. The 10 ms
            // real sleep lets background threads such as downloads and the backend progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(10);
        }
        // Runs what is still queued once the condition holds.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** the user leaves the activity: it is paused, stopped and destroyed, as far as it isn't already */
    public static void end(ActivityController<MainActivity> main) {
        // The state is read once. The checks then fall through, so a resumed activity is paused,
        // stopped and destroyed in that order.
        Lifecycle.State state = main.get().getLifecycle().getCurrentState();
        if (state.isAtLeast(Lifecycle.State.RESUMED)) {
            main.pause();
        }
        if (state.isAtLeast(Lifecycle.State.STARTED)) {
            main.stop();
        }
        if (state != Lifecycle.State.DESTROYED) {
            main.destroy();
        }
    }

    @Override
    public void close() {
        // Activities end before the data updates, the player and the backend are stopped.
        for (ActivityController<MainActivity> main : started) {
            end(main);
        }
        Application.getDataManager().stopUpdates();
        PlayerConnector.getPlayer().stop();
        backend.stop();
    }
}
