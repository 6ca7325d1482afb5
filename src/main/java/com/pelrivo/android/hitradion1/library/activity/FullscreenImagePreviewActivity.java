/*
 * Shows one image full screen. It reads a content URI string from the intent extra
 * "IMAGE_PATH_KEY" and decodes it into a bitmap. If either side is larger than the first value of
 * Application.getScreenSize(), it shrinks the bitmap, rotates it by the orientation read for the
 * same URI, and puts it in a TouchImageView. If the stream can't be read, it logs the error and
 * shows an error alert instead. The activity finishes itself whenever it is paused.
 */
package com.pelrivo.android.hitradion1.library.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.pelrivo.android.hitradion1.library.AppResources;
import com.pelrivo.android.hitradion1.library.Application;
import com.pelrivo.android.hitradion1.library.R;
import com.pelrivo.android.hitradion1.library.util.PhotoFileUtils;
import com.pelrivo.android.hitradion1.library.util.TouchImageView;
import com.pelrivo.android.library.util.BitmapScaler;
import com.pelrivo.android.library.util.DialogHelper;

import java.io.IOException;
import java.io.InputStream;

public class FullscreenImagePreviewActivity extends Activity {

    private static final String TAG = "FullscreenImagePreviewActivity";
    String imagePath;
    TouchImageView imageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout.activity_fullscreen_image_preview);

        this.imagePath = getIntent().getStringExtra("IMAGE_PATH_KEY");

        imageView = findViewById(AppResources.Id.fullscreen_image);

        // The try-with-resources block closes the input stream even when decoding or scaling
        // fails, and the same URI is parsed again below to read the orientation.
        try (InputStream in = getContentResolver().openInputStream(Uri.parse(imagePath))) {
            Bitmap theImage = BitmapFactory.decodeStream(in);

            int[] metrics = Application.getScreenSize();
            // The bitmap is scaled only when its width or height is larger than the first
            // screen-size value; smaller images are rotated at their decoded size.
            if (theImage.getHeight() > metrics[0] || theImage.getWidth() > metrics[0]) {
                // The longer side is scaled to exactly the screen value and the shorter side keeps
                // the aspect ratio: with a screen value of 1080, a 4000x3000 image gives height
                // 3000*1080/4000 = 810 and width 1080. Multiplying before dividing keeps the
                // integer result from truncating to zero.
                int height = theImage.getHeight() * metrics[0] / Math.max(theImage.getWidth(), theImage.getHeight());
                int width = theImage.getWidth() * metrics[0] / Math.max(theImage.getWidth(), theImage.getHeight());
                Bitmap resized = Bitmap.createScaledBitmap(theImage, width, height, true);
                // Rotation is applied after scaling, so it works on the smaller bitmap.
                imageView.setImageBitmap(BitmapScaler
                        .rotate(resized, BitmapScaler.getRotation(PhotoFileUtils.getOrientation(this, Uri.parse(imagePath)))));
            } else {
                imageView.setImageBitmap(BitmapScaler
                        .rotate(theImage, BitmapScaler.getRotation(PhotoFileUtils.getOrientation(this, Uri.parse(imagePath)))));
            }
        } catch (IOException error) {
            error.printStackTrace();
            DialogHelper.showAlert(this, getString(R.string.alert_title_error),
                    getString(R.string.reporter_select_media_error), null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on pause means that leaving this screen for any reason ends the preview
        // instead of keeping it on the back stack.
        finish();
    }
}
