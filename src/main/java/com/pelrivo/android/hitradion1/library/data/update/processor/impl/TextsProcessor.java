/*
 * Lets the shared DataProcessor pipeline produce text items by wrapping each generic DataObject
 * given to createItem in a TextsDataObject; toDataObject performs the same wrapping with the
 * narrower return type.
 */
package com.pelrivo.android.hitradion1.library.data.update.processor.impl;

import com.pelrivo.android.hitradion1.library.data.TextsDataObject;
import com.pelrivo.android.library.data.DataObject;
import com.pelrivo.android.library.data.processor.impl.DataProcessor;

public class TextsProcessor extends DataProcessor {
    private static final String TAG = TextsProcessor.class.getSimpleName();


    @Override
    public DataObject createItem(DataObject obj) {
        return toDataObject(obj);
    }

    public TextsDataObject toDataObject(DataObject obj) {
        return new TextsDataObject(obj);
    }
}
