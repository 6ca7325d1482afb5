/*
 * Lets the shared DataProcessor pipeline produce tab configuration items by wrapping each generic
 * DataObject given to createItem in a TabConfigDataObject; toDataObject offers that wrapping with
 * the narrower type.
 */
package com.pelrivo.android.hitradion1.library.data.update.processor.impl;

import com.pelrivo.android.hitradion1.library.data.TabConfigDataObject;
import com.pelrivo.android.library.data.DataObject;
import com.pelrivo.android.library.data.processor.impl.DataProcessor;

public class TabConfigProcessor extends DataProcessor {
    private static final String TAG = TabConfigProcessor.class.getSimpleName();

    @Override
    public DataObject createItem(DataObject obj) {
        return toDataObject(obj);
    }


    public TabConfigDataObject toDataObject(DataObject obj) {
        return new TabConfigDataObject(obj);
    }
}
