package com.pelrivo.stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import com.pelrivo.android.hitradion1.library.Application;
import com.pelrivo.android.hitradion1.library.R;
import com.pelrivo.android.hitradion1.library.activity.MainActivity;
import com.pelrivo.android.hitradion1.library.activity.PromoActivity;
import com.pelrivo.media.library.service.ExoPlayerService;
import com.pelrivo.stubs.backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The start command (see the README): Robolectric is the device. This does the host's part only: it starts the
 * backend stand-in, binds the playback service when the app asks, launches the launcher activity, lets time pass,
 * saves a screenshot of the main screen (target/start/main.png) and prints what it shows. The app does the rest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        NativeGraphics.setUpOnThisThread(); // native graphics set up on this thread, not on an app thread (which aborts)
        Backend backend = Backend.start();
        try {
            Application app = Application.getInstance();
            ExoPlayerService service = Robolectric.setupService(ExoPlayerService.class);
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExoPlayerService.class), service.onBind(null));

            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, PromoActivity.class);
            Robolectric.buildActivity(PromoActivity.class, launcher).setup();
            Intent next = null;
            for (int i = 0; i < 100 && next == null; i++) {
                pass(100);
                next = shadowOf(app).getNextStartedActivity();
            }
            System.out.println("promo handed over to: " + (next == null ? "nothing" : next.getComponent().getClassName()));
            if (next == null) {
                return;
            }

            MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            TabWidget tabs = main.findViewById(android.R.id.tabs);
            ViewPager streams = main.findViewById(R.id.player_streams);
            for (int i = 0; i < 100 && (tabs.getTabCount() < 2 || streams == null || streams.getAdapter().getCount() == 0); i++) {
                pass(100);
                streams = main.findViewById(R.id.player_streams);
            }
            pass(2000);
            // the user answers the tracking opt-in (no), which covers the current stream's page on a first start
            main.findViewById(R.id.close_custom_view_tracking).performClick();
            pass(100);

            View root = main.getWindow().getDecorView();
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            File file = new File("target/start/main.png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + file.getPath());

            StringBuilder titles = new StringBuilder();
            for (int i = 0; i < tabs.getTabCount(); i++) {
                CharSequence title = tabs.getChildTabViewAt(i).getContentDescription();
                titles.append(i == 0 ? "" : ", ").append(title == null ? "Player" : title);
            }
            System.out.println("tabs: " + titles);
            // the pager's pages from the current one on (the pages before it repeat the last streams)
            List<View> pages = new ArrayList<View>();
            for (int i = 0; i < streams.getChildCount(); i++) {
                pages.add(streams.getChildAt(i));
            }
            pages.sort(Comparator.comparingInt(View::getLeft));
            int first = 0;
            while (first < pages.size() && pages.get(first).getLeft() < streams.getScrollX()) {
                first++;
            }
            Collections.rotate(pages, -first);
            Set<String> names = new LinkedHashSet<String>();
            for (View page : pages) {
                collectTexts(page, names);
            }
            System.out.println("streams: " + String.join(", ", names));
        } finally {
            backend.stop();
        }
    }

    /** time passes on the device: the main looper runs its due work while other threads go on */
    private static void pass(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    private static void collectTexts(View view, Set<String> texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
