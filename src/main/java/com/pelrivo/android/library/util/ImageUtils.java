package com.pelrivo.android.library.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Sizes for images on this screen.
 */
public class ImageUtils {

    /**
     * 0 means not read yet; getScaledHeightWithMargin reads it on first use.
     */
    private static int screenWidth = 0;

    /**
     * Reads the width of the screen that images are scaled to (again, e.g. when the tabs are set up anew).
     */
    public static void init(Context context) {
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dpToPx(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: 16 dp at density 2 gives 32 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
    }

    /**
     * @return the height of the bitmap when it is shown as wide as the screen
     */
    public static int getScaledHeight(Context context, Bitmap bitmap) {
        return getScaledHeightWithMargin(context, bitmap, 0);
    }

    /**
     * @return the height of the bitmap when it is shown as wide as the screen less the margin (in pixels)
     */
    public static int getScaledHeightWithMargin(Context context, Bitmap bitmap, int margin) {
        if (screenWidth == 0) {
            init(context);
        }
        // Float math before rounding: a 200x100 bitmap on a 1080 px screen with margin 40 gives
        // 100 * 1040 / 200 = 520.
        return Math.round((float) bitmap.getHeight() * (screenWidth - margin) / bitmap.getWidth());
    }
}
