/*
 * Views a generic DataObject as a version record, reading type, subtype and version values, and
 * shares the source's children list and value map instead of copying them.
 */
package com.pelrivo.android.library.data;

public class VersionDataObject extends DataObject {

    public VersionDataObject(DataObject dataObject) {
        super(dataObject.getKey(), dataObject.getParent(), dataObject.getChildren(), dataObject.getValues());
    }

    public String getType() {
        return getValue("typ");
    }

    public String getSubtype() {
        return getValue("subtyp");
    }

    public String getVersion() {
        return getValue("ver");
    }

    @Override
    public String toString() {
        return getType() + " [" + getSubtype() + "]: " + getVersion();
    }
}
