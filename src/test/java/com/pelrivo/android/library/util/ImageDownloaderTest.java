package com.pelrivo.android.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelrivo.stubs.backend.Backend;
import com.pelrivo.stubs.host.NativeGraphics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** An image download into the app's files, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDownloaderTest implements ImageDownloader.ImageLoadListener {

    private Backend backend;
    private Context context;
    private final List<String> told = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        NativeGraphics.setUpOnThisThread(); // on this thread first: the backend's and the app's threads decode pictures
        context = RuntimeEnvironment.getApplication();
        backend = Backend.start();
        backend.addHandler("/pics/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean found = !path.endsWith("gone.png");
            Backend.respond(exchange, found ? 200 : 404, "image/png", path.endsWith("logo.png") ? png(3, 2) : "<html/>".getBytes());
        });
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    public static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void downloadLandsInItsFileAndTellsLoaded() {
        String url = Backend.BASE_URL + "/pics/logo.png?v=2";
        download(url);
        assertEquals(List.of("loaded " + url), told);
        Bitmap stored = BitmapFactory.decodeFile(ImageDownloader.getFile(context, url).getPath());
        assertEquals("3x2", stored.getWidth() + "x" + stored.getHeight());
    }

    @Test
    public void missingImageOrNoImageBytesTellFailedAndLeaveNoFile() {
        String missing = Backend.BASE_URL + "/pics/gone.png";
        String page = Backend.BASE_URL + "/pics/page.png";
        download(missing);
        download(page);
        assertEquals(List.of("failed " + missing, "failed " + page), told);
        String[] files = context.getFilesDir().list();
        assertTrue(files == null || files.length == 0); // neither their files nor a temp file
    }

    private void download(String url) {
        new ImageDownloader(context, url, false, this).run();
    }

    @Override
    public void onImageLoaded(String url) {
        told.add("loaded " + url);
    }

    @Override
    public void onImageFailed(String url) {
        told.add("failed " + url);
    }
}
