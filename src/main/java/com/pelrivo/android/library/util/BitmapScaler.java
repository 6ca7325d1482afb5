package com.pelrivo.android.library.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

/**
 * Scales and turns bitmaps; reads how a photo must be turned from its EXIF orientation.
 */
public class BitmapScaler {

    private static final String TAG = BitmapScaler.class.getSimpleName();

    /**
     * Scales the bitmap down by the sample size (2: half as wide and high), and further down if it would still be wider
     * or higher than the given width or height (sizes of 0 or less, e.g. MATCH_PARENT, set no bound). Keeps the aspect ratio.
     */
    public static Bitmap scale(Bitmap bitmap, int sampleSize, int width, int height) {
        // A sample size below 1 counts as 1. Example: 1000x500, sample size 2, width 400: 0.5
        // gives 500 wide, over 400, so the factor becomes 0.4 and the result is 400x200.
        float factor = 1f / Math.max(sampleSize, 1);
        if (width > 0 && bitmap.getWidth() * factor > width) {
            factor = (float) width / bitmap.getWidth();
        }
        // Checked after the width, and it can only lower the factor, so both bounds hold at once.
        if (height > 0 && bitmap.getHeight() * factor > height) {
            factor = (float) height / bitmap.getHeight();
        }
        // At least 1 pixel per side, so a tiny factor never asks for a 0 pixel side.
        int scaledWidth = Math.max(1, Math.round(bitmap.getWidth() * factor));
        int scaledHeight = Math.max(1, Math.round(bitmap.getHeight() * factor));
        return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
    }

    /**
     * @return the bitmap turned clockwise by the degrees (the bitmap itself for 0)
     */
    public static Bitmap rotate(Bitmap bitmap, int degrees) {
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // A new bitmap; for 90 and 270 its width and height are swapped. The caller keeps the
        // original and must recycle it if it is no longer needed.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * @param exifOrientation an {@link ExifInterface} ORIENTATION_ value
     * @return the degrees the image must be turned clockwise to stand upright
     */
    public static int getRotation(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * @return the degrees the image file must be turned clockwise to stand upright (0 if its EXIF data can't be read)
     */
    public static int getRotation(String imagePath) {
        try {
            ExifInterface exif = new ExifInterface(imagePath);
            // A file without an orientation tag counts as normal, which gives 0.
            return getRotation(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
        } catch (Exception e) {
            Logger.warn(TAG, "can't read the orientation of " + imagePath + ": " + e.getMessage());
            return 0;
        }
    }
}
