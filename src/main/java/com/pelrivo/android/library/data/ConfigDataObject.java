/*
 * Views a generic DataObject as a configuration record, reading type, subtype, version and two
 * keys from its value map under fixed names. Equality and hashing use only the two keys, so two
 * records that differ only in type or version are equal.
 */
package com.pelrivo.android.library.data;

public class ConfigDataObject extends DataObject {

    /**
     * Takes over the source's key, parent, children list and value map without copying them, so
     * writes through either object are seen by both.
     */
    public ConfigDataObject(DataObject dataObject) {
        super(dataObject.getKey(), dataObject.getParent(), dataObject.getChildren(), dataObject.getValues());
    }

    public String getType() {
        return getValue("typ");
    }

    public String getSubtype() {
        return getValue("subtyp");
    }

    public String getKeyOne() {
        return getValue("k1");
    }

    public String getKeyTwo() {
        return getValue("k2");
    }

    public String getVersion() {
        return getValue("ver");
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof ConfigDataObject)) {
            return false;
        }

        ConfigDataObject config = (ConfigDataObject) o;

        return getKeyOne().equals(config.getKeyOne()) && getKeyTwo().equals(config.getKeyTwo());
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + getKeyOne().hashCode();
        result = 31 * result + getKeyTwo().hashCode();
        return result;
    }

    @Override
    public String toString() {
        return getType() + " [" + getSubtype() + "]: " + getVersion() + ", " + getKeyOne() + ", " + getKeyTwo();
    }
}
