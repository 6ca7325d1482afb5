/*
 * Lets the shared DataProcessor pipeline produce stream items by wrapping each generic DataObject
 * given to createItem in a StreamDataObject; toDataObject performs the same wrapping with the
 * narrower return type.
 */
package com.pelrivo.android.hitradion1.library.data.update.processor.impl;

import com.pelrivo.android.hitradion1.library.mediaplayer.data.StreamDataObject;
import com.pelrivo.android.library.data.DataObject;
import com.pelrivo.android.library.data.processor.impl.DataProcessor;

public class StreamProcessor extends DataProcessor {
    private static final String TAG = StreamProcessor.class.getSimpleName();


    @Override
    public DataObject createItem(DataObject obj) {
        return toDataObject(obj);
    }


    public StreamDataObject toDataObject(DataObject obj) {
        return new StreamDataObject(obj);
    }
}
