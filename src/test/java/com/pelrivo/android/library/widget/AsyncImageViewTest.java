package com.pelrivo.android.library.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelrivo.android.hitradion1.library.AppHost;
import com.pelrivo.android.library.util.GifDecoderTest;
import com.pelrivo.android.library.util.ImageDownloader;
import com.pelrivo.android.library.util.ImageDownloaderTest;
import com.pelrivo.stubs.backend.Backend;
import com.pelrivo.stubs.host.NativeGraphics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** An image view that loads its url once and then shows it from the app's files. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AsyncImageViewTest implements ImageDownloader.ImageLoadListener {

    private static final String URL = Backend.BASE_URL + "/pics/cover.png";
    private static final String GIF_URL = Backend.BASE_URL + "/pics/radar.gif";

    private Backend backend;
    private final AtomicInteger requests = new AtomicInteger();
    private final BlockingQueue<String> loaded = new LinkedBlockingQueue<String>();

    @Before
    public void setUp() throws Exception {
        NativeGraphics.setUpOnThisThread(); // on this thread first: the backend's and the app's threads decode pictures
        backend = Backend.start();
        backend.addHandler("/pics/", exchange -> {
            requests.incrementAndGet();
            if (exchange.getRequestURI().getPath().endsWith(".gif")) {
                Backend.respond(exchange, 200, "image/gif", GifDecoderTest.gif());
            } else {
                Backend.respond(exchange, 200, "image/png", ImageDownloaderTest.png(4, 3));
            }
        });
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void cachedImageIsShownWithoutDownloadingItAgain() throws Exception {
        AsyncImageView first = view();
        first.setImageURL(URL);
        assertEquals(URL, loaded.poll(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, shownWidth(first));

        AsyncImageView second = view();
        second.setImageURL(URL);
        assertEquals(URL, loaded.poll()); // told at once
        assertEquals(4, shownWidth(second));
        assertNull(loaded.poll(1, TimeUnit.SECONDS)); // and not loaded again
        assertEquals(1, requests.get());
    }

    @Test
    public void animatedImageIsShownAfterAStillOne() throws Exception {
        AsyncImageView view = view();
        view.setImageURL(URL);
        assertEquals(URL, loaded.poll(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        view.setImageURL(GIF_URL);
        assertEquals(GIF_URL, loaded.poll(10, TimeUnit.SECONDS));
        AppHost.until(() -> ((ImageView) view.getChildAt(0)).getDrawable() != null);
        assertEquals(2, shownWidth(view));
    }

    private static int shownWidth(AsyncImageView view) {
        return ((ImageView) view.getChildAt(0)).getDrawable().getIntrinsicWidth();
    }

    private AsyncImageView view() {
        AsyncImageView view = new AsyncImageView(RuntimeEnvironment.getApplication());
        view.setLayoutParams(new FrameLayout.LayoutParams(100, 100));
        view.setOnImageLoadedListener(this);
        return view;
    }

    @Override
    public void onImageLoaded(String url) {
        loaded.add(url);
    }

    @Override
    public void onImageFailed(String url) {
        loaded.add("failed");
    }
}
