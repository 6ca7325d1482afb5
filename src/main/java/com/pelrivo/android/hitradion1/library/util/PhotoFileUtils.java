/*
 * Static, independent helpers for photo files. One creates an empty timestamped JPEG in the public
 * DCIM directory. One resolves a content Uri to a file path. One reads a photo's EXIF orientation.
 * createImageFile returns null when external storage is not mounted or the file cannot be created.
 */
package com.pelrivo.android.hitradion1.library.util;

import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.pelrivo.android.library.util.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoFileUtils {

    private static final String TAG = PhotoFileUtils.class.getSimpleName();


    /**
     * Returns null when external storage is not mounted, which createImageFile checks before
     * creating anything.
     */
    private static File getPublicPhotoDirectory() {
        File file = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        } else {
            Log.i(TAG, "External storage is not mounted READ/WRITE.");
        }
        return file;
    }


    /**
     * appName "radio" yields "radio_" plus a 14-digit timestamp; createTempFile appends random
     * digits and ".jpg" so names never collide.
     */
    public static File createImageFile(String appName) {
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String imageFileName = appName+"_" + timestamp;
        File storageDir = getPublicPhotoDirectory();

        File image = null;
        if(storageDir!=null) {
            try {
                image = File.createTempFile(imageFileName, ".jpg", storageDir);
            } catch (IOException e) {
                Logger.info(TAG, "cant create temp file in: " + storageDir + "/" + imageFileName);
                return null;
            }
        }
        return image;
    }

    /**
     * Falls back to uri.getPath() when the resolver returns no cursor, the cursor is empty, or the
     * DATA column is absent. Only the first row is read, and the cursor is closed before
     * returning.
     */
    public static String getPathFromUri(Context ctx, Uri uri) {
        String path = "";
        Cursor cursor = ctx.getContentResolver().query(uri, null, null, null,
                null);
        if (cursor == null) {
            path = uri.getPath();
        } else {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            path = cursor.moveToFirst() && column_index >= 0 ? cursor.getString(column_index) : uri.getPath();
            cursor.close();
        }
        return path;
    }

    /**
     * @return the EXIF orientation (ExifInterface.ORIENTATION_*) of the image, ORIENTATION_NORMAL if it can't be read
     */
    public static int getOrientation(Context ctx, Uri uri) {
        try {
            InputStream stream = ctx.getContentResolver().openInputStream(uri);
            // The finally block closes the stream even when ExifInterface throws.
            try {
                return new ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            Logger.info(TAG, "cant read orientation of: " + uri);
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

}
