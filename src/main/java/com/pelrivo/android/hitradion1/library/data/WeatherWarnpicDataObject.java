/*
 * Wraps a generic DataObject without parsing its data, exposing only the k1 value for lookup and
 * logging, while the copied values stay as the source held them.
 */
package com.pelrivo.android.hitradion1.library.data;

import com.pelrivo.android.library.data.DataObject;

public class WeatherWarnpicDataObject extends DataObject {

    private static final String tag = WeatherWarnpicDataObject.class.getSimpleName();

    public WeatherWarnpicDataObject(DataObject o) {
        super(o.getKey(), o.getParent(), o.getChildren(), o.getValues());
    }

    public String getKey1() {
        return getValue("k1");
    }

    @Override
    public String toString() {
        return "Key: " + getKey1();
    }
}
