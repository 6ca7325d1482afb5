/*
 * Wraps a generic DataObject that describes a tab and copies fields from the JSON in its "data"
 * value into values under readable keys. These are a title, a selected/unselected pair for each of
 * two tab icons, and an ordering value. The constructor translates each JsonKey name to its Key
 * name once. Getters then read the stored values, while k1, k2, k3 and sort come straight from the
 * source object's values. Equality and hashing look only at k1.
 */
package com.pelrivo.android.hitradion1.library.data;

import org.apache.commons.lang3.StringUtils;

import android.util.Log;

import com.pelrivo.android.library.data.DataObject;

import org.json.JSONException;
import org.json.JSONObject;

public class TabConfigDataObject extends DataObject {

    /**
     * Names under which the parsed values are stored in this object; the getters read these.
     */
    public static interface Key {
        public static final String title = "title";
        public static final String tabicon_unselected = "tabicon_unselected";
        public static final String tabicon_selected = "tabicon_selected";
        public static final String tabicon_tab_unselected = "tabicon_tab_unselected";
        public static final String tabicon_tab_selected = "tabicon_tab_selected";
        public static final String order_by = "order_by";
    }

    /**
     * Field names as they appear in the incoming JSON; the constructor maps each one onto the Key
     * entry at the same position.
     */
    public static interface JsonKey {
        public static final String title = "title";
        public static final String tabpic = "tabpic";
        public static final String tabpica = "tabpica";
        public static final String tabpictab2 = "tabpictab2";
        public static final String tabpictab2a = "tabpictab2a";
        public static final String order = "order";
    }

    private static final String tag = TabConfigDataObject.class.getSimpleName();

    public TabConfigDataObject(DataObject o) {
        super(o.getKey(), o.getParent(), o.getChildren(), o.getValues());

        String data = getValue("data");
        // Without data nothing is parsed, so the JSON-derived getters see only what the source
        // values already held.
        if (!StringUtils.isNotEmpty(data)) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(data);
            if (jsonObject.has(JsonKey.title)) {
                putValue(Key.title, jsonObject.getString(JsonKey.title));
            }
            if (jsonObject.has(JsonKey.tabpic)) {
                putValue(Key.tabicon_unselected, jsonObject.getString(JsonKey.tabpic));
            }
            if (jsonObject.has(JsonKey.tabpica)) {
                putValue(Key.tabicon_selected, jsonObject.getString(JsonKey.tabpica));
            }
            if (jsonObject.has(JsonKey.tabpictab2)) {
                putValue(Key.tabicon_tab_unselected, jsonObject.getString(JsonKey.tabpictab2));
            }
            if (jsonObject.has(JsonKey.tabpictab2a)) {
                putValue(Key.tabicon_tab_selected, jsonObject.getString(JsonKey.tabpictab2a));
            }
            if (jsonObject.has(JsonKey.order)) {
                putValue(Key.order_by, jsonObject.getString(JsonKey.order));
            }
        } catch (JSONException e) {
            Log.w(tag, "can't convert: " + data);
        }
    }

    public String getKey1() {
        return getValue("k1");
    }

    public Integer getSort() {
        // A missing or non-numeric sort value makes Integer.valueOf throw NumberFormatException,
        // and toString reaches this call as well.
        return Integer.valueOf(getValue("sort"));
    }

    public String getKey2() {
        return getValue("k2");
    }

    public String getKey3() {
        return getValue("k3");
    }

    public String getTitle() {
        return getValue(Key.title);
    }

    public boolean hasTabIcons() {
        // Only the first icon pair is checked and both of its values must be non-blank; e.g. a
        // blank selected icon gives false even when the unselected one is set.
        return StringUtils.isNotBlank(getValue(Key.tabicon_unselected)) && StringUtils.isNotBlank(getValue(Key.tabicon_selected));
    }

    public String getTabIconUnselected() {
        return getValue(Key.tabicon_unselected);
    }

    public String getTabIconSelected() {
        return getValue(Key.tabicon_selected);
    }

    public String getTabIconTabUnselected() {
        return getValue(Key.tabicon_tab_unselected);
    }

    public String getTabIconTabSelected() {
        return getValue(Key.tabicon_tab_selected);
    }

    public boolean hasOrderBy() {
        // Any stored value counts as present, even an empty string.
        return getValue(Key.order_by) != null;
    }

    public String getOrderBy() {
        return getValue(Key.order_by);
    }

    @Override
    public String toString() {
        return "[" + getKey1() + "/" + getSort() + "]" + " " + getKey2() + "/" + getTitle() + "/" + getKey3();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof TabConfigDataObject)) {
            return false;
        }
        TabConfigDataObject other = (TabConfigDataObject)obj;
        // Two tab configs are equal when their k1 values match; title, icons and sort are ignored.
        // k1 must be non-null here, or the call throws.
        return getKey1().equals(other.getKey1());
    }

    @Override
    public int hashCode() {
        // Hashes k1 only, which matches what equals compares.
        return getKey1().hashCode();
    }
}
