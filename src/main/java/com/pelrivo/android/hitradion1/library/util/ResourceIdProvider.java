/*
 * Declares methods that return int resource ids, with and without a string key, plus default
 * counterparts.
 */
package com.pelrivo.android.hitradion1.library.util;

public interface ResourceIdProvider {
    public int getResourceId();
    public int getResourceIdFor(String key);
    public int getDefaultResourceId();
    public int getDefaultResourceIdFor(String key);
}
