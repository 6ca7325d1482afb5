/*
 * Lets the shared DataProcessor pipeline produce weather items by wrapping each generic DataObject
 * given to createItem in a WeatherDataObject; toDataObject performs the same wrapping with the
 * narrower return type.
 */
package com.pelrivo.android.hitradion1.library.data.update.processor.impl;

import com.pelrivo.android.hitradion1.library.data.WeatherDataObject;
import com.pelrivo.android.library.data.DataObject;
import com.pelrivo.android.library.data.processor.impl.DataProcessor;

public class WeatherProcessor extends DataProcessor  {
    private static final String TAG = WeatherProcessor.class.getSimpleName();


    @Override
    public DataObject createItem(DataObject obj) {
        return toDataObject(obj);
    }


    public WeatherDataObject toDataObject(DataObject obj) {
        return new WeatherDataObject(obj);
    }
}
