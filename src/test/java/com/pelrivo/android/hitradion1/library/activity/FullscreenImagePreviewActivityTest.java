/*
 * Checks that a picked photo wider than the screen is shown scaled down to the screen width with
 * its proportions kept. The test writes a real PNG file, passes its file URI in the intent extra,
 * starts the preview activity, and reads back the bitmap it shows.
 */
package com.pelrivo.android.hitradion1.library.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.pelrivo.android.hitradion1.library.AppHost;
import com.pelrivo.android.hitradion1.library.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The full screen preview of a picked photo. */
@RunWith(RobolectricTestRunner.class)
public class FullscreenImagePreviewActivityTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void photoWiderThanTheScreenKeepsItsAspectRatio() throws Exception {
        int screenWidth = host.app.getResources().getDisplayMetrics().widthPixels;
        File photo = new File(host.app.getCacheDir(), "wide.png");
        // The photo is twice the screen width and half its height. On a 1080 px wide screen that
        // is 2160x540.
        ImageIO.write(new BufferedImage(screenWidth * 2, screenWidth / 2, BufferedImage.TYPE_INT_RGB), "png", photo);
        // The activity gets the photo as a file URI string under "IMAGE_PATH_KEY", not as a plain
        // path.
        Intent intent = new Intent(host.app, FullscreenImagePreviewActivity.class).putExtra("IMAGE_PATH_KEY", Uri.fromFile(photo).toString());
        FullscreenImagePreviewActivity preview = Robolectric.buildActivity(FullscreenImagePreviewActivity.class, intent).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.fullscreen_image)).getDrawable()).getBitmap();
        // Scaling the width down to the screen halves both sides. For 1080 px, 2160x540 becomes
        // 1080x270, which is 1080/4. Comparing one "WxH" string shows both sizes in a single
        // failure message.
        assertEquals(screenWidth + "x" + screenWidth / 4, shown.getWidth() + "x" + shown.getHeight());
    }
}
