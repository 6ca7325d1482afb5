/*
 * Declares one operation that refreshes a configured data entry using optional filters and an
 * overwrite flag.
 */
package com.pelrivo.android.library.data.update.strategy;

import com.pelrivo.android.library.data.DataConfig;

import java.util.Map;

public interface DataUpdateStrategy {

    void load(DataConfig.DataConfigEntry entry, Map<String,String> filters, boolean overwrite);
}
