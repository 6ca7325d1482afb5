package com.pelrivo.stubs.host;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * The host's part under NATIVE graphics: Robolectric's native graphics runtime sets up its JNI class references on
 * the first thread that uses them, and fails (JVM abort or hang) when that is one of the app's picture threads.
 */
public final class NativeGraphics {

    private NativeGraphics() {
    }

    /** uses the native bitmap code on the calling (host) thread first, before the backend or the app start threads */
    public static void setUpOnThisThread() {
        Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsToBuffer(ByteBuffer.allocate(bitmap.getByteCount()));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size());
    }
}
