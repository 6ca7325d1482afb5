/*
 * Reads media-selection details from a DataObject's value map under fixed key names: the media
 * kind, whether a select flag is present, and a file path.
 */
package com.pelrivo.android.library.data;

import org.apache.commons.lang3.StringUtils;

public class MediaSelectDataObject extends DataObject {

    public enum MediaType {AUDIO, PHOTO, VIDEO}

    private static String mediaKey = "VALUE_KEY_MEDIA";
    private static String selectKey = "VALUE_KEY_SELECT";
    private static String filepathKey = "VALUE_KEY_FILEPATH";

    public MediaSelectDataObject() {
    }

    public MediaType getMediaType() {
        // A missing or empty value gives null. Any other text must match a MediaType name exactly,
        // or valueOf throws IllegalArgumentException.
        return StringUtils.isEmpty(getValue(mediaKey)) ? null : MediaType.valueOf(getValue(mediaKey));
    }

    public boolean hasSelect() {
        return getValues().containsKey(selectKey);
    }

    public String getFilepath() {
        return getValue(filepathKey);
    }

    @Override
    public String toString() {
        return "[" + getMediaType() + "/" + hasSelect() + "] " + getFilepath();
    }
}
