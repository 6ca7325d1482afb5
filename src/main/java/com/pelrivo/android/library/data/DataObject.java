/*
 * Holds a tree node with a string key, an optional parent, a list of child nodes and a
 * string-to-string value map. The convenience constructors supply a fresh ArrayList and HashMap
 * where none is given. Ordering is by key, with null keys sorted last.
 */
package com.pelrivo.android.library.data;

import com.pelrivo.android.library.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataObject implements Serializable, Comparable {

    private static final String TAG = "DataObject";

    private String key;
    private DataObject parent = null;
    private List<DataObject> children = null;
    private Map<String, String> values = null;

    /**
     * Stores the given references as they are, so the subclass wrappers that pass another object's
     * list and map share them with that object.
     */
    public DataObject(String key, DataObject parent, List<DataObject> children, Map<String, String> values) {
        this.key = key;
        this.parent = parent;
        this.children = children;
        this.values = values;
    }

    public DataObject() {
        this(null, null, new ArrayList<DataObject>(), new HashMap<String, String>());
    }

    public DataObject(String key) {
        this(key, null, new ArrayList<DataObject>(), new HashMap<String, String>());
    }

    public DataObject(String key, Map<String, String> values) {
        this(key, null, new ArrayList<DataObject>(), values);
    }

    public DataObject(String key, DataObject parent) {
        this(key, parent, new ArrayList<DataObject>(), new HashMap<String, String>());
    }

    public String getKey() {
        return key;
    }

    public DataObject getParent() {
        return parent;
    }

    public List<DataObject> getChildren() {
        return children;
    }

    public Map<String, String> getValues() {
        return values;
    }

    /**
     * Returns null for a missing key and logs it at debug level, so callers must handle null.
     */
    public String getValue(String key) {
        String value = values.get(key);
        if (value == null) {
            Logger.debug(TAG, "no value for key: " + key);
        }
        return value;
    }

    public void putValue(String key, String value) {
        values.put(key, value);
    }

    @Override
    public int compareTo(Object o) {
        // Casts the argument, so passing a non-DataObject causes a ClassCastException.
        return compareKeys((DataObject) o);
    }

    public int compareKeys(DataObject other) {
        // Example: comparing key "a" with a null key gives -1, so null keys go to the end of a
        // sorted list, and two null keys tie.
        if (other.getKey() == null && getKey() == null) {
            return 0;
        } else if (getKey() == null) {
            return 1;
        } else if (other.getKey() == null) {
            return -1;
        }

        return getKey().compareTo(other.getKey());
    }

    @Override
    public String toString() {
        return "[" + getKey() + "|" + getChildren().size() + "] Values: " + values;
    }
}
