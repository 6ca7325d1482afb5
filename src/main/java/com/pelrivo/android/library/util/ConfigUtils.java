package com.pelrivo.android.library.util;

import org.apache.commons.lang3.StringUtils;

import android.content.Context;

import com.pelrivo.android.library.data.DataObject;

import java.util.List;

/**
 * Reads a field of the app's config rows, with a fallback for a config that is not (yet) loaded or has no value.
 */
public class ConfigUtils {

    /**
     * @return the field of the first config row, or the fallback if there is no row or no value
     */
    public static String getConfigValue(List<? extends DataObject> configs, String field, String fallback) {
        // Only the first row is read; a value of only whitespace counts as no value.
        if (configs != null && !configs.isEmpty() && StringUtils.isNotBlank(configs.get(0).getValue(field))) {
            return configs.get(0).getValue(field);
        }
        return fallback;
    }

    /**
     * @return the field of the config row, or the string resource fallbackResId if there is no row or no value
     */
    public static String getConfigValue(Context context, DataObject config, String field, int fallbackResId) {
        // Blank counts as no value here too.
        if (config != null && StringUtils.isNotBlank(config.getValue(field))) {
            return config.getValue(field);
        }
        // fallbackResId must be a string resource.
        return context.getString(fallbackResId);
    }
}
