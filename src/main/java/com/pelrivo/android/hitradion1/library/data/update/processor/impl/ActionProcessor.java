/*
 * Lets the shared DataProcessor pipeline produce action items by wrapping each generic DataObject
 * given to createItem in an ActionDataObject; toDataObject performs the same wrapping with the
 * narrower return type.
 */
package com.pelrivo.android.hitradion1.library.data.update.processor.impl;

import com.pelrivo.android.hitradion1.library.data.ActionDataObject;
import com.pelrivo.android.library.data.DataObject;
import com.pelrivo.android.library.data.processor.impl.DataProcessor;

public class ActionProcessor extends DataProcessor {
    private static final String TAG = ActionProcessor.class.getSimpleName();


    @Override
    public DataObject createItem(DataObject obj) {
        return toDataObject(obj);
    }

    public ActionDataObject toDataObject(DataObject obj) {
        return new ActionDataObject(obj);
    }
}
