/*
 * Holds an id, name and cover string for a record that is passed wherever RequestOptions is
 * expected.
 */
package com.pelrivo.android.hitradion1.library.mediaplayer.data;

import com.pelrivo.media.library.service.api.RequestOptions;

public class DataRecord implements RequestOptions {

    /**
     * The constructor assigns all three fields, so the empty-string default on cover is replaced
     * on every construction.
     */
    private String id, name, cover = "";


    public DataRecord(String id, String name, String cover) {
        this.id = id;
        this.name = name;
        this.cover = cover;
    }
}
