/*
 * Checks that PhotoFileUtils.getPathFromUri turns a content Uri into a file path by querying a
 * content provider registered under the authority "pictures". The provider answers by the Uri's
 * path. For "/stored" it returns a row with a stored file path. For "/named" it returns only a
 * display name, and for any other path an empty cursor. The test expects the stored path in the
 * first case and the Uri's own path in the other two.
 */
package com.pelrivo.android.hitradion1.library.util;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The file path of a picture the user picked. */
@RunWith(RobolectricTestRunner.class)
public class PhotoFileUtilsTest {

    @Test
    public void pathOfAPickedPictureWithAndWithoutAStoredPath() {
        Robolectric.setupContentProvider(Pictures.class, "pictures");
        // The DATA column of the returned row is taken as the path as it stands.
        assertEquals("/sdcard/DCIM/a.jpg", PhotoFileUtils.getPathFromUri(RuntimeEnvironment.getApplication(), Uri.parse("content://pictures/stored")));
        // a provider that has no file path for it (a document picker), or no row
        assertEquals("/named", PhotoFileUtils.getPathFromUri(RuntimeEnvironment.getApplication(), Uri.parse("content://pictures/named")));
        // Here the cursor has the display-name column but no rows at all, and the result is still
        // the Uri's path.
        assertEquals("/none", PhotoFileUtils.getPathFromUri(RuntimeEnvironment.getApplication(), Uri.parse("content://pictures/none")));
    }

    /**
     * Public and static so the test runner can create it from its class alone; only query does
     * real work.
     */
    public static class Pictures extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only the Uri's path decides the answer; the projection, selection, arguments and
            // sort order are ignored.
            if (uri.getPath().equals("/stored")) {
                MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
                cursor.addRow(new Object[] {"/sdcard/DCIM/a.jpg"});
                return cursor;
            }
            // Every path except "/stored" gets a cursor without a DATA column. It has one
            // display-name row for "/named" and zero rows otherwise.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DISPLAY_NAME});
            if (uri.getPath().equals("/named")) {
                cursor.addRow(new Object[] {"a.jpg"});
            }
            return cursor;
        }

        /**
         * onCreate reports success; the remaining methods are the required overrides and change
         * nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
