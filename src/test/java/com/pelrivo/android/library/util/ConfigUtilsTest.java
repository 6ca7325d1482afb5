/*
 * Checks the fallbacks of ConfigUtils.getConfigValue. The list form returns the first row's k2
 * value, or the fallback for a null list, an empty list or a blank value. The context form returns
 * the given row's value, or the string resource when there is no row.
 */
package com.pelrivo.android.library.util;

import static com.pelrivo.android.library.util.ConfigUtils.getConfigValue;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.pelrivo.android.hitradion1.library.R;
import com.pelrivo.android.library.data.DataObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/** The config helper's fallbacks for a config that is not loaded or has no value. */
@RunWith(RobolectricTestRunner.class)
public class ConfigUtilsTest {

    @Test
    public void firstRowsValueElseFallback() {
        // The cast picks the list overload for a bare null.
        assertEquals("fb", getConfigValue((List<DataObject>) null, "k2", "fb"));
        assertEquals("fb", getConfigValue(Collections.<DataObject>emptyList(), "k2", "fb"));
        // A value of only a space counts as no value.
        assertEquals("fb", getConfigValue(List.of(row(" ")), "k2", "fb"));
        assertEquals("http://a", getConfigValue(List.of(row("http://a"), row("http://b")), "k2", "fb"));
    }

    @Test
    public void noConfigFallsBackToTheStringResource() {
        Context context = RuntimeEnvironment.getApplication();
        // With no row, the result is the text of the given string resource.
        assertEquals(context.getString(R.string.fallback_upload_url),
                getConfigValue(context, null, "k2", R.string.fallback_upload_url));
        assertEquals("http://a", getConfigValue(context, row("http://a"), "k2", R.string.fallback_upload_url));
    }

    /**
     * A row with the id "config" that holds only a k2 value.
     */
    private static DataObject row(String k2) {
        DataObject row = new DataObject("config");
        row.putValue("k2", k2);
        return row;
    }
}
