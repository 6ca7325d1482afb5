package com.pelrivo.android.library.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;

import com.pelrivo.android.library.util.GifDecoderTest;
import com.pelrivo.stubs.host.NativeGraphics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;

/** A GIF is played by one thread, while the view is shown. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifImageViewTest {

    @Test
    public void onlyTheLatestGifIsPlayedWhileTheViewIsShown() throws Exception {
        NativeGraphics.setUpOnThisThread();
        FrameLayout parent = new FrameLayout(Robolectric.setupActivity(Activity.class));
        ((Activity) parent.getContext()).setContentView(parent);
        GifImageView view = new GifImageView(parent.getContext());
        parent.addView(view);

        view.decodeStream(new ByteArrayInputStream(GifDecoderTest.gif()));
        view.decodeStream(new ByteArrayInputStream(GifDecoderTest.gif()));
        assertEquals(1, players());
        parent.removeView(view);
        assertEquals(0, players());
        parent.addView(view);
        assertEquals(1, players());

        view.decodeStream(new ByteArrayInputStream(new byte[0])); // no frames: nothing to play
        assertEquals(0, players());
    }

    /** the threads that play a GIF */
    private static int players() throws InterruptedException {
        Thread.sleep(300);
        int players = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement element : stack) {
                if (element.getClassName().startsWith(GifImageView.class.getName() + "$")) {
                    players++;
                    break;
                }
            }
        }
        return players;
    }
}
