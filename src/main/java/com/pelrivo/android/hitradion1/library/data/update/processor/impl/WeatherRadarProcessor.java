/*
 * Lets the shared DataProcessor pipeline produce items by wrapping each generic DataObject given
 * to createItem in a WeatherWarnpicDataObject; toDataObject performs that same wrapping with the
 * narrower return type.
 */
package com.pelrivo.android.hitradion1.library.data.update.processor.impl;

import com.pelrivo.android.hitradion1.library.data.WeatherWarnpicDataObject;
import com.pelrivo.android.library.data.DataObject;
import com.pelrivo.android.library.data.processor.impl.DataProcessor;

public class WeatherRadarProcessor extends DataProcessor  {
    private static final String TAG = WeatherRadarProcessor.class.getSimpleName();


    @Override
    public DataObject createItem(DataObject obj) {
        return toDataObject(obj);
    }

    public WeatherWarnpicDataObject toDataObject(DataObject obj) {
        return new WeatherWarnpicDataObject(obj);
    }

}
