/*
 * Lets the shared DataProcessor pipeline produce items by wrapping each generic DataObject given
 * to createItem in a TrafficDataObject, the same type TrafficProcessor builds; toDataObject offers
 * that wrapping with the narrower type.
 */
package com.pelrivo.android.hitradion1.library.data.update.processor.impl;

import com.pelrivo.android.hitradion1.library.data.TrafficDataObject;
import com.pelrivo.android.library.data.DataObject;
import com.pelrivo.android.library.data.processor.impl.DataProcessor;

public class StreakerProcessor extends DataProcessor {
    private static final String TAG = StreakerProcessor.class.getSimpleName();


    @Override
    public DataObject createItem(DataObject obj) {
        return toDataObject(obj);
    }

    public TrafficDataObject toDataObject(DataObject obj) {
        return new TrafficDataObject(obj);
    }
}
